/*
 * Gson model of one stored chat entry between two users. The read flag is kept as a string, and
 * Gson parses the timestamp into a Date.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class ChatRecord {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("body")
    public String body;

    /**
     * This is the raw string sent under "readFl"; nothing here turns it into a boolean.
     */
    @Expose
    @SerializedName("readFl")
    public String readFlag;

    @Expose
    @SerializedName("userIdFrom")
    public String userIdFrom;

    @Expose
    @SerializedName("userIdTo")
    public String userIdTo;

    @Expose
    @SerializedName("timestamp")
    public Date timestamp;

    /**
     * Gson calls this no-arg constructor when it builds instances from JSON.
     */
    public ChatRecord() {
    }
}
