/*
 * Base for outgoing requests. Subclasses set the caller id and a signature string through the
 * two-argument constructor, and Gson writes them as "id" and "sign".
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignedRequest {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("sign")
    private String sign;

    public SignedRequest() {}

    public SignedRequest(String id, String sign) {
        this.id = id;
        this.sign = sign;
    }
}
