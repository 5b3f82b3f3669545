/*
 * Gson model of a user's last known location, with name, picture and timestamp, that can be placed
 * on a clustered map as a ClusterItem.
 */
package find.my.device.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

public class LocatedUser extends BaseResponse implements ClusterItem {

    private static final String TAG = LocatedUser.class.getCanonicalName();

    @Expose
    @SerializedName("Name")
    public String name;

    /**
     * getPosition passes X to LatLng as latitude and Y as longitude.
     */
    @Expose
    @SerializedName("X")
    public Double coordX;

    @Expose
    @SerializedName("Y")
    public Double coordY;

    @Expose
    @SerializedName("timestamp")
    public Date timestamp;

    @Expose
    @SerializedName("picUrl")
    public String picUrl;

    /**
     * A missing coordinate is written back as 0.0, so the field stays non-null afterwards, and a
     * user without coordinates appears at 0,0.
     */
    @Override
    public final LatLng getPosition() {
        if (this.coordX == null) this.coordX = 0.0;
        if (this.coordY == null) this.coordY = 0.0;
        return new LatLng(coordX, coordY);
    }
}
