/*
 * Gson model of one chat message. It adds the sender id, sender name, body, link and type to the
 * inherited success, error and id fields.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatMessage extends BaseResponse {

    private static final String TAG = ChatMessage.class.getCanonicalName();

    @Expose
    @SerializedName("userid")
    public String userId;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("body")
    public String body;

    @Expose
    @SerializedName("href")
    public String href;

    /**
     * The type is kept as a raw string, and nothing here checks its value.
     */
    @Expose
    @SerializedName("type")
    public String type;
}
