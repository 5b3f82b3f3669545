/*
 * Gson model of a user profile that is also a map ClusterItem. Getters turn raw strings into
 * usable values: null name and status become empty strings, a "1" flag becomes true, and the
 * premium string becomes an int. The last-seen Date is shifted to UTC+4 and shown as a relative
 * span. The nested comparator sorts by getName, so a null name sorts as an empty one.
 */
package find.my.device.data;

import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class UserProfile extends BaseResponse implements ClusterItem {

    private static final String TAG = UserProfile.class.getCanonicalName();

    @Expose
    @SerializedName("Name")
    public String name;

    @Expose
    @SerializedName("Status")
    public String status;

    @Expose
    @SerializedName("Email")
    public String email;

    @Expose
    @SerializedName("PhNumber")
    public String phoneNumber;

    @Expose
    @SerializedName("Desc")
    public String description;

    @Expose
    @SerializedName("Gener")
    public String gender;

    @Expose
    @SerializedName("DateOfBirth")
    public Date dateOfBirth;

    /**
     * This field is private and read only through getAdjustedLastTime and getRelativeLastTime.
     */
    @Expose
    @SerializedName("LastTime")
    private Date lastTime;

    @Expose
    @SerializedName("picUrl")
    public String picUrl;

    @Expose
    @SerializedName("friend")
    public String friend;

    @Expose
    @SerializedName("VisFl")
    public String visibleFlag;

    /**
     * getPosition uses X as latitude and Y as longitude.
     */
    @Expose
    @SerializedName("X")
    public Double coordX;

    @Expose
    @SerializedName("Y")
    public Double coordY;

    @Expose
    @SerializedName("pass")
    public String pass;

    @Expose
    @SerializedName("bat")
    public String battery;

    @Expose
    @SerializedName("blocked")
    private String blocked;

    @Expose
    @SerializedName("premium")
    private String premium;

    /**
     * Because this is a primitive, a missing "show" key leaves it false.
     */
    @Expose
    @SerializedName("show")
    public boolean show;

    // Reinterprets the server time as a UTC+4 local time.
    public final Date getAdjustedLastTime() {
        // lastTime is formatted without a zone in the default time zone, then "+0400" is appended
        // and the string parsed back. The wall-clock digits are kept but read as UTC+4: 12:00 in a
        // UTC default zone becomes 08:00 UTC. lastTime must be non-null.
        DateFormat dfGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strLastTimeGmt = dfGmt.format(lastTime);
        String strLastTimeMsk = strLastTimeGmt + " +0400";
        DateFormat dfMsk = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // The current time is returned if parsing throws.
        Date lastTimeMsk = new Date();
        try {
            lastTimeMsk = dfMsk.parse(strLastTimeMsk);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastTimeMsk;
    }

    /**
     * Returns null when no last time was received. Otherwise it gives a span such as "5 minutes
     * ago" up to now, in whole minutes, with the year shown whenever a date is printed.
     */
    public final CharSequence getRelativeLastTime() {
        if (this.lastTime == null) return null;
        return DateUtils.getRelativeTimeSpanString(getAdjustedLastTime().getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_YEAR);
    }

    public final String getName() {
        if (this.name == null) return "";
        return this.name;
    }
    public final String getStatus() {
        if (this.status == null) return "";
        return this.status;
    }

    /**
     * Missing coordinates are filled with 0.0 in the fields themselves.
     */
    @Override
    public final LatLng getPosition() {
        if (this.coordX == null) this.coordX = 0.0;
        if (this.coordY == null) this.coordY = 0.0;
        return new LatLng(coordX, coordY);
    }

    /**
     * Only the exact string "1" counts as blocked. Unlike isFriend, there is no null check, so an
     * absent "blocked" value throws NullPointerException.
     */
    public final boolean isBlocked() {
        return this.blocked.equals("1");
    }

    public final boolean isFriend() {
        return this.friend != null && friend.equals("1");
    }

    /**
     * A missing premium value counts as level 0; "2" gives 2, and a non-numeric string throws
     * NumberFormatException.
     */
    public final int getPremiumLevel() {
        String strLevel = this.premium == null ? "0" : this.premium;
        return Integer.valueOf(strLevel);
    }

    /**
     * Compares through getName, so a profile with a null name sorts as the empty string, ahead of
     * named ones.
     */
    public static final class UserNameComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            UserProfile left = (UserProfile)first;
            UserProfile right = (UserProfile)second;
            return left.getName().compareTo(right.getName());
        }
    }
}
