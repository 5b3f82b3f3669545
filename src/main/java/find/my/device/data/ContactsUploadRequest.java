/*
 * Signed request that carries a list of Contact objects; each contact is serialized with whichever
 * of its fields Gson includes.
 */
package find.my.device.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ContactsUploadRequest extends SignedRequest {
    @Expose
    @SerializedName("contacts")
    private List<Contact> contacts;

    public ContactsUploadRequest() {}

    public ContactsUploadRequest(String id, String sign, List<Contact> contacts) {
        super(id, sign);
        this.contacts = contacts;
    }
}
