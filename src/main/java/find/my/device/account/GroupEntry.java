/*
 * Builds a request body for a user's visibility and the show state of each of the user's groups,
 * using Gson-exposed fields. The signature is built by passing the user's id plus a fixed suffix
 * to Signer.sign. With a null profile every field stays null, and the group list is stored as
 * given.
 */
package find.my.device.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import find.my.device.data.UserProfile;
import find.my.device.util.Signer;

import java.util.List;

/**
 * Request with a user's visibility flag and the visibility of the user's groups.
 */
public final class GroupEntry {

    @Expose
    @SerializedName("sign")
    private String signature;
    @Expose
    @SerializedName("Id")
    private String userId;
    @Expose
    @SerializedName("VisFl")
    private String visibilityFlag;
    @Expose
    @SerializedName("groups")
    private List<ShowStatus> groups;

    public GroupEntry(final UserProfile userProfile, final List<ShowStatus> groupEntries) {

        if (userProfile != null) {

            // Only the id goes into the signature, so changing the flag or the groups leaves it
            // unchanged.
            signature = Signer.sign(userProfile.id + "SIGNATURE_SALT");
            userId = userProfile.id;
            visibilityFlag = userProfile.visibleFlag;
            groups = groupEntries;
        }
    }
}
