/*
 * Message with sender name, text and id. Gson maps it from JSON, and it implements Serializable so
 * it can also go through Java object serialization.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SerializableMessage implements Serializable {
    @Expose
    @SerializedName("name")
    public String name;

    /**
     * The JSON key is the capitalised "Message", unlike the lower-case keys around it.
     */
    @Expose
    @SerializedName("Message")
    public String message;

    @Expose
    @SerializedName("id")
    public String id;
}
