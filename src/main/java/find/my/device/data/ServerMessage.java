/*
 * Gson model of a server message with id, sender name and text; the text comes from the
 * capitalised "Message" key.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerMessage {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("Message")
    public String message;
}
