/*
 * Gson-mapped reply fields shared by several response types: a success flag, an error text and an
 * id, which PreferenceStore also stores.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @Expose
    @SerializedName("success")
    public Boolean success;

    @Expose
    @SerializedName("error")
    public String error;

    @Expose
    @SerializedName("id")
    public String id;
}
