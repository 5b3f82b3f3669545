/*
 * Builds the body sent to the server after a social-network sign-in, either from a VK user with
 * its access token or from a Facebook profile. Each constructor signs the network's user id plus a
 * fixed suffix through Signer.sign and reduces the gender value to one letter. Fields whose source
 * object is null stay null. The VK user and the VK session are read separately, so either one may
 * be missing.
 */
package find.my.device.account;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import find.my.device.data.FacebookProfile;
import find.my.device.data.VkUser;
import find.my.device.util.Signer;

import java.util.Date;

/**
 * Data class for a social network user profile sent to the server.
 */
public final class SocialProfile {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("date")
    private Date birthDate;
    @Expose
    @SerializedName("gener")
    private String gender;
    @Expose
    @SerializedName("picUrl")
    private String photoUrl;
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("vkId")
    private String vkId;
    @Expose
    @SerializedName("vktoken")
    private String vkToken;
    @Expose
    @SerializedName("fbId")
    private String facebookId;
    @Expose
    @SerializedName("sign")
    private String signature;
    @Expose
    @SerializedName("phone")
    private String phone;

    /**
     * Constructor
     *
     * @param vkUser    User's data received.
     * @param vkSession User's current session.
     */
    public SocialProfile(final VkUser vkUser, final com.vk.sdk.VKAccessToken vkSession) {

        if (vkUser != null) {

            signature = Signer.sign(vkUser.id + "SIGNATURE_SALT");
            // Java string joining turns a null part into the text "null", so a missing last name
            // gives "Ann null".
            name = vkUser.firstName + " " + vkUser.lastName;

            // "1" is female, "2" is male; anything else is passed as it is.
            String genderString = !TextUtils.isEmpty(vkUser.sex) ? vkUser.sex.substring(0, 1) : "";
            // Only the first character is matched, so "2x" yields "m", "3" stays "3", and a null
            // or empty sex becomes "".
            switch (genderString) {
                case "1":
                    genderString = "f";
                    break;
                case "2":
                    genderString = "m";
                    break;
                default:
                    break;
            }
            gender = genderString;

            birthDate = vkUser.birthDate;
            photoUrl = vkUser.photoUrl;
            vkId = vkUser.id;
            phone = vkUser.mobilePhone;
        }

        // Email and token come from the session, not the user, so they are filled even when vkUser
        // is null.
        if (vkSession != null) {

            email = vkSession.email;
            vkToken = vkSession.accessToken;
        }
    }

    /**
     * Constructor
     *
     * @param userProfile User's data received.
     */
    public SocialProfile(final FacebookProfile userProfile) {

        if (userProfile != null) {

            signature = Signer.sign(userProfile.id + "SIGNATURE_SALT");
            name = userProfile.name;

            // "1" is female, "2" is male; anything else is passed as it is.
            String gen = !TextUtils.isEmpty(userProfile.gender) ?
                userProfile.gender.substring(0, 1) : "";
            // The mapping is the same as in the VK constructor, but text values keep their first
            // letter: "male" becomes "m" and "female" becomes "f", both through the default
            // branch.
            switch (gen) {
                case "1":
                    gen = "f";
                    break;
                case "2":
                    gen = "m";
                    break;
                default:
                    break;
            }
            gender = gen;

            birthDate = userProfile.birthday;
            // The photo address is not read from the profile but built from the id and the Graph
            // API picture path, with the large size requested.
            photoUrl = "https://graph.facebook.com/" + userProfile.id + "/picture?type=large";
            facebookId = userProfile.id;
            email = userProfile.email;
        }
    }
}
