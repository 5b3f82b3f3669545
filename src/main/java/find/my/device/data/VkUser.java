/*
 * Gson model of a VK user record with name parts, photo URL, birth date, sex and mobile phone,
 * read under the VK API field names.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class VkUser {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("first_name")
    public String firstName;

    @Expose
    @SerializedName("last_name")
    public String lastName;

    @Expose
    @SerializedName("photo_400_orig")
    public String photoUrl;

    /**
     * Gson turns "bdate" into a Date using the date format of the Gson instance that parses it.
     */
    @Expose
    @SerializedName("bdate")
    public Date birthDate;

    @Expose
    @SerializedName("sex")
    public String sex;

    @Expose
    @SerializedName("mobile_phone")
    public String mobilePhone;
}
