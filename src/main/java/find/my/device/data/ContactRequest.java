/*
 * Signed request that carries one contact's name, phone number and email next to the id and
 * signature fields from SignedRequest.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ContactRequest extends SignedRequest {
    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("phnum")
    public String phoneNumber;

    @Expose
    @SerializedName("email")
    public String email;

    public ContactRequest() {}

    public ContactRequest(String id, String sign) {
        super(id, sign);
    }
}
