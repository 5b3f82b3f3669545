package find.my.device.account;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import find.my.device.util.Signer;

/**
 * Stores user's credentials to be passed over network to the server to verify login.
 */
public final class Credentials {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("Email")
    public String email;
    @Expose
    @SerializedName("pass")
    private String password;
    @Expose
    @SerializedName("PhNumber")
    public String phoneNumber;
    @Expose
    @SerializedName("sign")
    public String signature;

    /**
     * Constructor.
     *
     * @param email User's email address or phone number.
     * @param password User's password.
     */
    public Credentials(final String email, final String password) {

        // The password is stored even when the login is empty, and no signature is computed then.
        this.password = password;

        if (!TextUtils.isEmpty(email)) {

            // Input that is neither an email nor a phone number leaves Email and PhNumber unset.
            if (Signer.isValidEmail(email)) {

                this.email = email;
            } else if (Signer.isValidPhoneNumber(email)) {

                phoneNumber = email;
                // A phone login sends the number in PhNumber and the literal "noemail" as Email.
                // The signature below covers that Email value, not the number.
                this.email = "noemail";
            }

            // An empty or null password adds nothing to the signed text.
            signature =
                Signer.sign(this.email + (TextUtils.isEmpty(password) ? "" : password) + "SIGNATURE_SALT");
        }
    }

    /**
     * Constructor.
     *
     * @param name User's name.
     * @param email User's email address or phone number.
     * @param password User's password.
     */
    public Credentials(final String name, final String email, final String password) {

        this.name = name;
        this.password = password;

        if (!TextUtils.isEmpty(email)) {

            if (Signer.isValidEmail(email)) {

                this.email = email;
            } else if (Signer.isValidPhoneNumber(email)) {

                phoneNumber = email;
                this.email = "noemail";
            }

            // Unlike the two-argument constructor, the password is appended as it is.
            signature = Signer.sign(this.email + password + "SIGNATURE_SALT");
        }
    }
}
