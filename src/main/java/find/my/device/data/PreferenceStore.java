/*
 * Static wrapper over the app's default SharedPreferences, reached through App.getInstance. It
 * holds the FCM token, profile id and name, a message count and the last location. Strings are
 * stored as they are, with null meaning missing; doubles are stored as long bit patterns because
 * SharedPreferences has no double type. Writes use apply, so later reads see them in memory at
 * once while the disk write is queued.
 */
package find.my.device.data;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.App;

public class PreferenceStore {

    private static final String TAG = PreferenceStore.class.getCanonicalName();

    public PreferenceStore() {}

    public static String getFcmToken() {
        return getString("fcm_token");
    }

    public static void setFcmToken(String token) {
        putString("fcm_token", token);
    }

    public static String getProfileId() {
        return getString("profileId");
    }

    /**
     * Stores the id of a server reply as the profile id; response must not be null.
     */
    public static void setProfileId(BaseResponse response) {
        putString("profileId", response.id);
    }

    public static String getProfileName() {
        return getString("profileName");
    }

    public static void setProfileName(String name) {
        putString("profileName", name);
    }

    /**
     * The count is taken from the reply's id field and stored under "lastMessageCount".
     */
    public static void setLastMessageCount(BaseResponse response) {
        putString("lastMessageCount", response.id);
    }

    /**
     * Putting null removes the key, so getProfileId returns null again.
     */
    public static void clearProfileId() {
        putString("profileId", null);
    }

    // Long.MAX_VALUE marks a coordinate that was never stored.
    public static LatLng getLastLocation() {
        double latitude = getDouble("lastLatitude");
        double longitude = getDouble("lastLongitude");

        // Long.MAX_VALUE widened to double is about 9.22e18, which is what getDouble returns for a
        // missing key. Any real latitude or longitude is far smaller.
        if (latitude != Long.MAX_VALUE && longitude != Long.MAX_VALUE) {
            return new LatLng(latitude, longitude);
        } else {
            return null;
        }
    }

    /**
     * lastLocation must not be null. The two keys are written by separate apply calls.
     */
    public static void saveLocation(Location lastLocation) {
        double latitude = lastLocation.getLatitude();
        double longitude = lastLocation.getLongitude();

        putDouble("lastLatitude", latitude);
        putDouble("lastLongitude", longitude);
    }

    /**
     * The default is the bit pattern of Long.MAX_VALUE as a double, so a missing key decodes back
     * to exactly that double.
     */
    private static double getDouble(String key) {
        return Double.longBitsToDouble(PreferenceManager
                .getDefaultSharedPreferences(App.getInstance())
                .getLong(key, Double.doubleToLongBits(Long.MAX_VALUE)));
    }

    private static String getString(String key) {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(key, null);
    }

    private static void putString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(App.getInstance())
                .edit();

        editor.putString(key, value);
        editor.apply();
    }

    private static void putDouble(String key, double value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(App.getInstance())
                .edit();

        // The raw bits round-trip exactly through longBitsToDouble in getDouble; for example,
        // 55.75 comes back as 55.75.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }
}
