/*
 * Signed request that names a friend by id together with a pass string; its fields are set only
 * through the constructor.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class FriendPassRequest extends SignedRequest {
    @Expose
    @SerializedName("friendId")
    private String friendId;

    @Expose
    @SerializedName("pass")
    private String pass;

    public FriendPassRequest() {}

    /**
     * The arguments come in a different order from the fields: id, friendId, sign, pass.
     */
    public FriendPassRequest(String id, String friendId, String sign, String pass) {
        super(id, sign);
        this.friendId = friendId;
        this.pass = pass;
    }
}
