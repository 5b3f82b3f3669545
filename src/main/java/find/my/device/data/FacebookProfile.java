/*
 * Holds a profile's id, name, e-mail, gender and birthday; Gson fills each field from the JSON key
 * named in @SerializedName, and @Expose lets it into exposed-only serialization.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The Graph API "me" fields the app asks for.
 */
public final class FacebookProfile {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("gender")
    public String gender;

    @Expose
    @SerializedName("birthday")
    public Date birthday;
}
