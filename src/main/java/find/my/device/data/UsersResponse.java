/*
 * Gson model for a reply whose "response" key holds a list of VkUser; users stays null when that
 * key is absent.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersResponse {
    @Expose
    @SerializedName("response")
    public List<VkUser> users = null;

    public UsersResponse() {
    }

}
