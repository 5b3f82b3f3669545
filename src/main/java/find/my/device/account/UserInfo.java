/*
 * Builds a request about one user, either as a full profile from a UserProfile or as an id and
 * password pair. Both forms are signed by passing the user id plus a fixed suffix to Signer.sign.
 * The profile form leaves password null, and the id form leaves every profile field null.
 */
package find.my.device.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import find.my.device.data.UserProfile;
import find.my.device.util.Signer;

import java.util.Date;

/**
 * Class for requesting data about a user.
 */
public final class UserInfo {

    @Expose
    @SerializedName("sign")
    private String signature;
    @Expose
    @SerializedName("pass")
    private String password;
    @Expose
    @SerializedName("DateOfBirth")
    private Date dateOfBirth;
    @Expose
    @SerializedName("Id")
    private String userId;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("Gener")
    private String gender;
    @Expose
    @SerializedName("Status")
    private String status;
    @Expose
    @SerializedName("VisFl")
    public String visibilityFlag;
    @Expose
    @SerializedName("picUrl")
    private String photoUrl;
    @Expose
    @SerializedName("Desc")
    private String description;

    /**
     * Constructor
     *
     * @param userProfile User's profile that contains user's info.
     */
    public UserInfo(final UserProfile userProfile) {

        // With a null profile nothing is set, including the signature.
        if (userProfile != null) {

            signature = Signer.sign(userProfile.id + "SIGNATURE_SALT");
            userId = userProfile.id;
            // A missing birth date is replaced by the current time, so a given profile always
            // sends a date.
            dateOfBirth = userProfile.dateOfBirth == null ? new Date() : userProfile.dateOfBirth;
            gender = userProfile.gender;
            // Name and status come through the profile's getters, while the other fields are read
            // directly.
            name = userProfile.getName();
            status = userProfile.getStatus();
            description = userProfile.description;
            photoUrl = userProfile.picUrl;
            visibilityFlag = userProfile.visibleFlag;
        }
    }

    /**
     * Constructor
     *
     * @param userId    User ID.
     * @param password User password.
     */
    public UserInfo(final String userId, final String password) {

        // Both values must be non-null. If either is null the object stays empty, with no
        // signature.
        if (userId != null && password != null) {

            signature = Signer.sign(userId + "SIGNATURE_SALT");
            this.userId = userId;
            this.password = password;
        }
    }
}
