/*
 * Tests how the device's position reaches the server. Starting MainActivity or SyncService sends
 * setcoordandroid with the coordinates and battery level, stores the last location and draws the
 * user's own marker. Without a fix the service waits for one, and without location permission it
 * sends nothing. Pausing MainActivity schedules a periodic job that runs SyncService. sent() picks
 * the newest such call for one user from the server's call log.
 */
package find.my.device;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import find.my.device.data.PreferenceStore;
import find.my.device.service.SyncService;
import find.my.device.ui.main.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SyncServiceTest extends AppTest {

    static Object service(String name) {
        // Uses the Robolectric application, so the shadow settings made on these managers are the
        // ones the app sees.
        return RuntimeEnvironment.getApplication().getSystemService(name);
    }

    /** The coordinates the server last got from this user, or null. */
    static String sent(String me) {
        // reduce((a, b) -> b) keeps the last match, so with calls A then B for the same id it
        // returns B; with no match it returns null.
        return server.calls().stream().filter(c -> c.startsWith("setcoordandroid {\"id\":\"" + me + "\"")).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void startSendsTheFixWithTheBatteryKeepsItAndShowsTheOwnMarker() {
        // A battery capacity of 57 must appear as "battery":"57" in the request.
        shadowOf((BatteryManager) service(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        MapTest.locatedAt(52.52, 13.4);
        String me = MapTest.user("Sync");
        MainActivity a = startMain(me);
        // The coordinates are sent as strings, with 13.4 written exactly so.
        assertTrue(sent(me), sent(me).matches(".*\"x\":\"52.52\",\"y\":\"13.4\",.*\"battery\":\"57\".*"));
        assertEquals(52.52, server.user(me).get("X").getAsDouble(), 0);
        assertEquals(new LatLng(52.52, 13.4), PreferenceStore.getLastLocation());
        GoogleMap g = map(screen(a));
        // The first marker on the map is the user's own marker, drawn with the my-location icon at
        // the sent fix.
        Marker own = g.getMarkers().get(0);
        assertEquals(R.drawable.ic_my_location, own.getOptions().getIcon().resourceId);
        assertEquals(new LatLng(52.52, 13.4), own.getPosition());
    }

    @Test
    public void withoutAFixItWaitsForOneAndWithoutPermissionItDoesNothing() {
        String me = MapTest.user("Wait");
        storeProfile(me);
        // The first start comes before the permission grant; the second comes after it but with no
        // fix, so neither may send anything yet.
        SyncService.start(RuntimeEnvironment.getApplication());
        grantLocation();
        SyncService.start(RuntimeEnvironment.getApplication());
        idle();
        assertNull(sent(me));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertTrue(sent(me), sent(me).contains("\"x\":\"40.4\",\"y\":\"-3.7\""));
        // Exactly one call is made, so the start before the grant left nothing queued.
        assertEquals(1, callCountByPrefix("setcoordandroid {\"id\":\"" + me + "\""));
    }

    @Test
    public void pausingTheMainScreenSchedulesTheRepeatingSync() {
        String me = MapTest.user("Job");
        storeProfile(me);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        JobScheduler scheduler = (JobScheduler) service(Context.JOB_SCHEDULER_SERVICE);
        // No job is pending while the activity is in front.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        c.pause();
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        assertEquals(SyncService.class.getName(), job.getService().getClassName());

        MapTest.locatedAt(48.1, 11.5);
        // onStartJob is called directly with null parameters to run one sync, which must send the
        // new fix.
        Robolectric.buildService(SyncService.class).create().get().onStartJob(null);
        idle();
        assertTrue(sent(me), sent(me).contains("\"x\":\"48.1\",\"y\":\"11.5\""));
    }
}
