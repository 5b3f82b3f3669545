/*
 * Gson model of one row in a chat list: the other user's id, name and picture, the last message
 * with its time, and the unread count.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class ChatSummary {
    @Expose
    @SerializedName("userid")
    public String userId;

    @Expose
    @SerializedName("username")
    public String username;

    @Expose
    @SerializedName("lastmessage")
    public String lastMessage;

    @Expose
    @SerializedName("lasttime")
    public Date lastTime;

    /**
     * The count arrives as a string, not a number.
     */
    @Expose
    @SerializedName("newCount")
    public String newCount;

    @Expose
    @SerializedName("picUrl")
    public String picUrl;

    public ChatSummary() {

    }
}
