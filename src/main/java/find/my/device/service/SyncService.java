/*
 * Reads the device location once, stores it, posts it under code 403 and, when a profile id is
 * stored, sends it with the battery percentage to the server. start returns unless the fine or
 * coarse location permission is granted, then uses the first enabled provider, GPS before network.
 * It takes that provider's last known fix, or else asks for one update delivered on the main
 * looper. enqueuePeriodic schedules this class as a job every fifteen minutes with any network,
 * and each job run just calls start.
 */
package find.my.device.service;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import find.my.device.App;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;

/**
 * Takes the device's location, keeps it, shows it on the map (403) and sends it with the battery
 * level; as a job it repeats that while the app is in the background.
 */
public class SyncService extends JobService {

    private static final int JOB_ID = 1;

    public static void start(Context context) {
        // Stops when neither permission is granted, so the location calls below always run with at
        // least one of them.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) continue;
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) sync(context, location);
            else manager.requestSingleUpdate(provider, fix -> sync(context, fix), Looper.getMainLooper());
            // Returns after the first enabled provider even when it only requested an update, so
            // the network provider is tried only when GPS is switched off.
            return;
        }
    }

    private static void sync(Context context, Location location) {
        PreferenceStore.saveLocation(location);
        EventBus.getInstance().post(403, location);
        String id = PreferenceStore.getProfileId();
        // Without a stored profile id the location is still saved and posted, but nothing goes to
        // the server.
        if (id == null) return;
        int battery = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // The fix time is sent in whole seconds: a getTime of 1234567 ms is sent as 1234.
        ApiManager.getInstance().sendCoordinates(id, String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()), String.valueOf(location.getTime() / 1000),
                Signer.sign(id + "YOUR_API_SALT"), String.valueOf(battery))
                .subscribe(response -> { }, Throwable::printStackTrace);
    }

    public static void enqueuePeriodic() {
        Context context = App.getInstance();
        // The fixed JOB_ID makes a repeated call replace the scheduled job rather than add a
        // second one; the period is 15 × 60 × 1000 = 900000 ms.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        start(this);
        // False tells the scheduler that no work is still running for this job, since start only
        // launches callbacks and requests that finish on their own.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to reschedule a run that was stopped.
        return false;
    }
}
