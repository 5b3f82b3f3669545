/*
 * Signed request that reports a purchase: a product, a receipt string and a friend id, on top of
 * the inherited id and signature.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PurchaseRequest extends SignedRequest {
    @Expose
    @SerializedName("product")
    private String product;

    @Expose
    @SerializedName("receipt")
    private String receipt;

    @Expose
    @SerializedName("friendId")
    private String friendId;

    public PurchaseRequest() {}

    /**
     * The parameter order is id, friendId, sign, product, receipt. This differs from the field
     * order, and all five are strings, so a swapped argument still compiles.
     */
    public PurchaseRequest(String id, String friendId, String sign, String product, String receipt) {
        super(id, sign);
        this.friendId = friendId;
        this.product = product;
        this.receipt = receipt;
    }
}
