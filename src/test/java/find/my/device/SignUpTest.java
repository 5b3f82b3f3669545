/*
 * Walks the sign-up flow that starts from the sign-type screen. Step one verifies an email or
 * phone number with a code that the test server records. Step two, the user-info screen, takes a
 * name, a password twice and an optional camera photo, then creates the account. auth() opens
 * SignUpFragment, and toUserInfo() completes the email step and returns the user-info view. The
 * tests check enabled buttons, the resend timer, toasts for a wrong code, mismatched passwords and
 * refused or failed requests, and the stored profile and server record afterwards.
 */
package find.my.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import find.my.device.data.PreferenceStore;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.auth.AuthActivity;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.signtype.SignTypeFragment;
import find.my.device.ui.signup.SignUpUserInfoFragment;
import find.my.device.ui.signup2.SignUpFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTest {

    /** AuthActivity, then the sign-type screen's sign-up button. */
    private AuthActivity auth() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        idle();
        // The app must open on the sign-type screen, or the sign-up button id below would not be
        // found.
        assertTrue(screen(auth) instanceof SignTypeFragment);
        click(screen(auth).getView(), R.id.fragment_sign_type_sign_up_button);
        assertTrue(screen(auth) instanceof SignUpFragment);
        return auth;
    }

    /** Sign-up step 1 by e-mail, up to the user-info screen. */
    private View toUserInfo(AuthActivity auth, String email) {
        View v = screen(auth).getView();
        // The terms box is ticked first, because the send button stays disabled until then.
        click(v, R.id.fragment_sign_up_terms_check_box);
        type(v, R.id.fragment_sign_up_email_edit_text, email);
        click(v, R.id.fragment_sign_up_send_code_button);
        // The code is read from the server's record for that email, so it always matches the one
        // just sent.
        type(v, R.id.fragment_sign_up_code_edit_text, server.lastCode(email));
        click(v, R.id.fragment_sign_up_confirm_code_button);
        assertTrue(screen(auth) instanceof SignUpUserInfoFragment);
        return screen(auth).getView();
    }

    @Test
    public void phoneCodeIsSentResentAWrongCodeRefusedAndTheNumberSignsUp() {
        AuthActivity auth = auth();
        View v = screen(auth).getView();
        View send = v.findViewById(R.id.fragment_sign_up_send_code_button);
        assertFalse(send.isEnabled());                        // terms not yet accepted
        click(v, R.id.fragment_sign_up_terms_check_box);
        assertTrue(send.isEnabled());
        // Switches to phone entry; the number typed is local, and the picker supplies the country
        // code.
        click(v, R.id.fragment_sign_up_type_phone_button);
        type(v, R.id.fragment_sign_up_phone_number_edit_text, "7700900123");
        click(v, R.id.fragment_sign_up_send_code_button);
        String number = ((com.hbb20.CountryCodePicker) v.findViewById(R.id.fragment_sign_up_country_code_picker))
                .getSelectedCountryCodeWithPlus() + "7700900123";
        // lastCode must stay keyed on the full number, so Uma's identical local number under
        // another code does not interfere.
        server.addUser("Uma", (number.startsWith("+44") ? "+91" : "+44") + "7700900123", "pw"); // another country's number
        String first = server.lastCode(number);             // recorded by sendsmscode
        assertNotNull(first);
        // Resending is blocked right after a code is sent.
        assertFalse(v.findViewById(R.id.fragment_sign_up_send_code_again_button).isEnabled());

        // Appending "9" can never give the sent code; for example, 1234 becomes 12349.
        type(v, R.id.fragment_sign_up_code_edit_text, first + "9");
        click(v, R.id.fragment_sign_up_confirm_code_button);
        assertEquals(auth.getString(R.string.fragment_sign_up_code_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(auth) instanceof SignUpFragment);

        idleFor(61000);                                       // the resend timer runs out
        // After 61 s of simulated time, resend is enabled again.
        assertTrue(v.findViewById(R.id.fragment_sign_up_send_code_again_button).isEnabled());
        // Resending must add exactly one server call.
        int before = server.calls().size();
        click(v, R.id.fragment_sign_up_send_code_again_button);
        assertEquals(before + 1, server.calls().size());
        type(v, R.id.fragment_sign_up_code_edit_text, server.lastCode(number));
        click(v, R.id.fragment_sign_up_confirm_code_button);
        assertTrue(screen(auth) instanceof SignUpUserInfoFragment);

        View info = screen(auth).getView();
        type(info, R.id.fragment_sign_up_user_info_name_edit_text, "Pia");
        type(info, R.id.fragment_sign_up_user_info_password_edit_text, "pw1");
        type(info, R.id.fragment_sign_up_user_info_password_repeat_edit_text, "pw1");
        click(info, R.id.fragment_sign_up_user_info_confirm_layout);
        String id = PreferenceStore.getProfileId();
        // If no id was stored, the latest toast is shown as the failure message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), id);
        // The account holds the full number, country code included.
        assertEquals(number, server.user(id).get("PhNumber").getAsString());
    }

    @Test
    public void userInfoSignsUpWithPhotoAndOpensMain() {
        AuthActivity auth = auth();
        View v = toUserInfo(auth, "bob@example.com");
        grantCameraAndStorage();
        click(v, R.id.fragment_sign_up_user_info_image_view);
        // The photo dialog is looked up by its TAG, and its camera choice must start an
        // ACTION_IMAGE_CAPTURE intent for a result.
        click(auth.getSupportFragmentManager().findFragmentByTag(PhotoDialog.TAG).getView(), R.id.dialog_choose_photo_camera_layout);
        Intent camera = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result's "data" extra is an 8x8 bitmap; its upload later gives the account's picUrl.
        shadowOf(auth).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        idle();

        type(v, R.id.fragment_sign_up_user_info_name_edit_text, "Bob");
        type(v, R.id.fragment_sign_up_user_info_password_edit_text, "pw1");
        // A different repeat password is refused with a toast, and no profile is stored by that
        // click.
        type(v, R.id.fragment_sign_up_user_info_password_repeat_edit_text, "pw2");
        click(v, R.id.fragment_sign_up_user_info_confirm_layout);
        assertEquals(auth.getString(R.string.fragment_sign_up_user_info_password_not_equals), ShadowToast.getTextOfLatestToast());
        type(v, R.id.fragment_sign_up_user_info_password_repeat_edit_text, "pw1");
        click(v, R.id.fragment_sign_up_user_info_confirm_layout);

        String id = PreferenceStore.getProfileId();
        assertNotNull(id);
        assertEquals("Bob", server.user(id).get("Name").getAsString());
        assertEquals("bob@example.com", server.user(id).get("Email").getAsString());
        // picUrl must point at the test server's address, where the photo was uploaded.
        assertTrue(server.user(id).get("picUrl").getAsString().startsWith(server.url()));
        assertTrue(auth.isFinishing());
        // When signing up by email, the profile name is the email.
        assertEquals("bob@example.com", PreferenceStore.getProfileName());
        next(auth, MainActivity.class);
    }

    @Test
    public void aRefusedOrFailedUploadAndARefusedProfileSayWhyAndEndTheProgress() {
        AuthActivity auth = auth();
        View v = toUserInfo(auth, "cy@example.com");
        SignUpUserInfoFragment info = (SignUpUserInfoFragment) screen(auth);
        grantCameraAndStorage();
        info.onActivityResult(3445, Activity.RESULT_OK, new Intent()); // a camera answer without extras is dropped
        assertNull(lastCall("upload"));

        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // While upload and UpdUser are refused, a photo result shows the server's refusal text
        // inside the upload error string, and the progress indicator must end.
        server.refuse("upload", "UpdUser");
        info.onActivityResult(3445, Activity.RESULT_OK, photo);
        idle();
        assertEquals(auth.getString(R.string.fragment_sign_up_user_info_upload_image_error, "Refused by the server"), ShadowToast.getTextOfLatestToast());
        assertFalse(loading(auth));
        // A failed upload, unlike a refused one, shows the general SERVER_ERROR text.
        server.fail("upload");
        info.onActivityResult(3445, Activity.RESULT_OK, photo);
        idle();
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(auth));

        type(v, R.id.fragment_sign_up_user_info_name_edit_text, "Cy");
        type(v, R.id.fragment_sign_up_user_info_password_edit_text, "pw1");
        type(v, R.id.fragment_sign_up_user_info_password_repeat_edit_text, "pw1");
        click(v, R.id.fragment_sign_up_user_info_confirm_layout);
        // UpdUser is still refused, so confirming shows the server's text and ends the progress;
        // the activity stays open, with no account stored.
        assertEquals("Refused by the server", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(auth));
        assertFalse(auth.isFinishing());
    }
}
