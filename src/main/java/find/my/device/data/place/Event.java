/*
 * Represents an event from the server as a map cluster item, with coordinates kept as strings and
 * turned into a LatLng on request. getStartDate keeps the clock time of the stored start date but
 * treats it as a time in the +0400 zone. getPosition sets missing coordinates to zero before
 * parsing them.
 */
package find.my.device.data.place;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import find.my.device.data.BaseResponse;
import find.my.device.data.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Event placed on the map.
 */
public class Event extends BaseResponse implements ClusterItem {

    /**
     * Logging module tag
     */
    private static final String TAG = Event.class.getCanonicalName();

    @Expose
    @SerializedName("Name")
    public String name;
    @Expose
    @SerializedName("Desc")
    public String description;
    @Expose
    @SerializedName("X")
    public String latitude;
    @Expose
    @SerializedName("Y")
    public String longitude;
    @Expose
    @SerializedName("userid")
    public String userId;
    @Expose
    @SerializedName("ownerId")
    public String ownerId;
    @Expose
    @SerializedName("picUrl")
    public String photoUrl;
    @Expose
    @SerializedName("sign")
    public String signature;
    @Expose
    @SerializedName("dist")
    public String distance;
    @Expose
    @SerializedName("publc")
    public String isPublic;
    @Expose
    @SerializedName("StartDat")
    public Date startDate;
    @Expose
    @SerializedName("followers")
    public List<UserProfile> followers;

    /**
     * Returns the start date, read as a time in the +0400 zone.
     *
     * @return The start date.
     */
    public final Date getStartDate() {

        // The date is first printed in the device's default zone with no offset, so only its clock
        // fields are kept. For example, 12:00 local becomes "… 12:00:00 +0400", which parses to
        // 08:00 UTC.
        final SimpleDateFormat incomingFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String strDate = incomingFormater.format(startDate) + " +0400";
        final SimpleDateFormat wrongFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // If parsing fails, the current time is returned instead of the stored date.
        Date date = new Date();
        try {

            date = wrongFormatter.parse(strDate);
        } catch (final Exception e) {

            e.printStackTrace();
        }

        return date;
    }

    /**
     * Returns marker's position.
     *
     * @return Marker's position.
     */
    @Override
    public final LatLng getPosition() {

        // A null coordinate is written back as "0", so the field itself changes and a missing
        // position maps to 0, 0. A non-numeric string still makes Double.valueOf throw.
        if (latitude == null) {

            latitude = "0";
        }

        if (longitude == null) {

            longitude = "0";
        }

        return new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
    }
}
