/*
 * Pairs a group's id with its show flag for a GroupEntry request, sending the boolean as the
 * number 1 for true and 0 for false.
 */
package find.my.device.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import find.my.device.data.UserProfile;

public final class ShowStatus {

    @Expose
    @SerializedName("Id")
    private String groupId;
    @Expose
    @SerializedName("show")
    private int visible;

    /**
     * Constructor
     *
     * @param userProfile User's profile
     */
    public ShowStatus(final UserProfile userProfile) {

        groupId = userProfile.id;
        visible = userProfile.show ? 1 : 0;
    }
}
