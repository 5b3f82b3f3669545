/*
 * Drives the sign-in screen of AuthActivity against the test server inherited from AppTest. Each
 * test builds the activity and presses the sign-type screen's sign-in button through signIn(). It
 * then types, clicks or hands a profile to the presenter, and checks the stored profile, the
 * requests the server recorded and the activity started next. The Facebook and VK tests skip the
 * SDK network calls: they parse profiles with the app's own Gson and pass them to
 * showAddDataDialog or submitUserData. signIn() sets the auth field that presenter lookups and
 * watchResults() read, so it must run first in every test.
 */
package find.my.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.FacebookActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import find.my.device.account.SocialProfile;
import find.my.device.data.FacebookProfile;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UsersResponse;
import find.my.device.ui.auth.AuthActivity;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.signin.SignInContract;
import find.my.device.ui.signin.SignInFragment;
import find.my.device.utility_api.RetrofitClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * server, idle, click, type, screen, lastCall and next are not declared or statically imported
 * here, so they come from AppTest.
 */
public class SignInTest extends AppTest {

    /**
     * Null until signIn() runs; screen(auth) and the presenter reflection depend on it.
     */
    private AuthActivity auth;

    /** AuthActivity, then the sign-type screen's sign-in button; returns the sign-in view. */
    private View signIn() {
        // setup() takes the activity through create, start and resume, so its first fragment is
        // attached before idle() lets pending work run.
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        idle();
        click(screen(auth).getView(), R.id.fragment_sign_type_sign_in_button);
        // Fails here if the sign-in button no longer replaces the sign-type screen with
        // SignInFragment.
        assertTrue(screen(auth) instanceof SignInFragment);
        return screen(auth).getView();
    }

    private Field presenter() throws Exception {
        // Reads the private field by name; a rename makes getDeclaredField throw
        // NoSuchFieldException, which fails the calling test.
        Field f = SignInFragment.class.getDeclaredField("presenter");
        f.setAccessible(true);
        return f;
    }

    /** Puts a recorder of handleActivityResult calls in front of the sign-in screen's presenter. */
    private List<String> watchResults() throws Exception {
        List<String> handed = new ArrayList<>();
        // The current presenter is read first so that the proxy can forward every SignInPresenter
        // call to it; the proxy implements only that interface, so the field must be typed to
        // accept it.
        Object real = presenter().get(screen(auth));
        presenter().set(screen(auth), Proxy.newProxyInstance(real.getClass().getClassLoader(),
                new Class<?>[]{SignInContract.SignInPresenter.class}, (p, m, a) -> {
                    // Forwards first, so each entry holds the real return value; if the real
                    // method throws, nothing is recorded for that call.
                    Object r = m.invoke(real, a);
                    // Each entry is "requestCode resultCode returned"; for example, a cancelled
                    // result on request code 10485 whose handler returns true is recorded as
                    // "10485 0 true".
                    if (m.getName().equals("handleActivityResult")) handed.add(a[0] + " " + a[1] + " " + r);
                    return r;
                }));
        return handed;
    }

    /** Types into the dialog's field and presses OK. */
    private static void answer(Dialog dialog, EditText field, String text) {
        field.setText(text);
        // android.R.id.button1 is the platform id of a dialog's positive button, so OK is pressed
        // whatever dialog class is shown.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void emailSignInStoresProfileSendsTokenAndOpensMain() {
        String id = server.addUser("Sia", "sia@example.com", "secret");
        View v = signIn();
        type(v, R.id.fragment_sign_in_email_edit_text, "sia@example.com");
        type(v, R.id.fragment_sign_in_password_edit_text, "secret");
        click(v, R.id.fragment_sign_in_button);
        // An email sign-in stores the server's id and uses the email as the profile name; the
        // token update must carry that same id.
        assertEquals(id, PreferenceStore.getProfileId());
        assertEquals("sia@example.com", PreferenceStore.getProfileName());
        assertTrue(lastCall("updToken").contains("\"id\":\"" + id + "\""));
        // The auth activity finishes itself, and next() then checks that MainActivity was the one
        // started.
        assertTrue(auth.isFinishing());
        next(auth, MainActivity.class);
    }

    @Test
    public void aFailedTokenUpdateStillOpensMainAndNoBodyIsLogged() {
        String id = server.addUser("Ida", "ida@example.com", "hush-hush");
        // Only updToken fails, so the sign-in itself succeeds and must still go on to
        // MainActivity.
        server.fail("updToken");
        View v = signIn();
        type(v, R.id.fragment_sign_in_email_edit_text, "ida@example.com");
        type(v, R.id.fragment_sign_in_password_edit_text, "hush-hush");
        click(v, R.id.fragment_sign_in_button);
        assertEquals(id, PreferenceStore.getProfileId());
        next(auth, MainActivity.class);
        // Every captured log message is scanned for the password, so nothing logged on the failing
        // token path may contain it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("hush-hush"));
    }

    @Test
    public void phoneSignInAfterRefusals() {
        View v = signIn();
        // A value that is not an email is refused with a toast from the string resource.
        type(v, R.id.fragment_sign_in_email_edit_text, "not-an-email");
        click(v, R.id.fragment_sign_in_button);
        assertEquals(auth.getString(R.string.fragment_sign_in_email_invalid), ShadowToast.getTextOfLatestToast());

        click(v, R.id.fragment_sign_in_type_phone_button);
        // Phone mode hides the email field; the local number typed later is joined with the
        // picker's selected country code.
        assertEquals(View.GONE, v.findViewById(R.id.fragment_sign_in_email_layout).getVisibility());
        String code = ((com.hbb20.CountryCodePicker) v.findViewById(R.id.fragment_sign_in_country_code_picker))
                .getSelectedCountryCodeWithPlus();
        // Uma has the same local number under another code (+91 when the picker shows +44,
        // otherwise +44) and the password "wrong", so matching on the local number alone would
        // sign in as Uma.
        server.addUser("Uma", (code.equals("+44") ? "+91" : "+44") + "7700900456", "wrong"); // another country's number
        String id = server.addUser("Pat", code + "7700900456", "pw");
        type(v, R.id.fragment_sign_in_phone_number_edit_text, "7700900456");
        type(v, R.id.fragment_sign_in_password_edit_text, "wrong");
        click(v, R.id.fragment_sign_in_button);
        // The server's refusal text is shown as received, and no profile id is stored.
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceStore.getProfileId());

        type(v, R.id.fragment_sign_in_password_edit_text, "pw");
        click(v, R.id.fragment_sign_in_button);
        assertEquals(id, PreferenceStore.getProfileId());
        next(auth, MainActivity.class);
    }

    @Test
    public void recoveryDialogRefusesBadInputAndSendsThePassword() {
        server.addUser("Rob", "rob@example.com", "secret");
        View v = signIn();
        // Each click opens a new recovery dialog, so the latest one is fetched again after every
        // click.
        click(v, R.id.fragment_sign_in_password_recovery_text_view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        answer(dialog, dialog.findViewById(R.id.loginEditText), "abc");
        // "abc" is not accepted as a login and gives the error_login toast.
        assertEquals(auth.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());

        click(v, R.id.fragment_sign_in_password_recovery_text_view);
        dialog = ShadowDialog.getLatestDialog();
        answer(dialog, dialog.findViewById(R.id.loginEditText), "rob@example.com");
        assertEquals(auth.getString(R.string.fragment_sign_in_recovery_password_on_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(lastCall("passRecovery").contains("\"email\":\"rob@example.com\""));
        // The test server's last code for the email must equal the account's password, so recovery
        // sends the existing password.
        assertEquals("secret", server.lastCode("rob@example.com"));
    }

    @Test
    public void socialButtonsStartTheSdksAndTheirCancelReachesThePresenter() throws Exception {
        View v = signIn();
        List<String> handed = watchResults();
        click(v, R.id.fragment_sign_in_via_facebook_button);
        // The Facebook SDK's login starts FacebookActivity for a result; receiveResult hands the
        // cancellation back through the activity.
        Intent fb = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
        shadowOf(auth).receiveResult(fb, Activity.RESULT_CANCELED, null);
        idle();

        click(v, R.id.fragment_sign_in_via_vk_button);
        Intent vk = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(VKServiceActivity.class.getName(), vk.getComponent().getClassName());
        shadowOf(auth).receiveResult(vk, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled social login stays silent: no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Both results reach handleActivityResult in click order, each with result code 0
        // (RESULT_CANCELED), and the presenter returns true for both.
        assertEquals(Arrays.asList("64206 0 true", "10485 0 true"), handed);
    }

    @Test
    public void facebookProfileWithoutEmailAsksForItThenSignsIn() {
        signIn();
        // what the Graph "me" request hands to the presenter
        FacebookProfile fb = RetrofitClient.getGson().fromJson(
                "{\"id\":\"77\",\"name\":\"Fay Book\",\"gender\":\"female\",\"birthday\":\"01/31/1990\"}", FacebookProfile.class);
        ((SignInFragment) screen(auth)).showAddDataDialog(new SocialProfile(fb));
        // The Facebook profile has no email, so showAddDataDialog asks for one in an AlertDialog
        // whose view is the EditText.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "fay" is not an email, so a new dialog is shown instead of a request being sent.
        answer(dialog, (EditText) shadowOf(dialog).getView(), "fay");
        assertNotSame(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());   // asked again
        answer(dialog, (EditText) shadowOf(dialog).getView(), "fay@example.com");

        // socauth must carry the Facebook id, the gender cut to "f" and the birthday turned from
        // 01/31/1990 into 1990-01-31; the key is spelled gener in the request.
        String id = PreferenceStore.getProfileId(), sent = lastCall("socauth");
        assertTrue(sent, sent.contains("\"fbId\":\"77\"") && sent.contains("\"email\":\"fay@example.com\"")
                && sent.contains("\"gener\":\"f\"") && sent.contains("\"date\":\"1990-01-31\""));
        // The server account takes the Facebook name, although no name was typed.
        assertEquals("Fay Book", server.user(id).get("Name").getAsString());
        next(auth, MainActivity.class);
    }

    @Test
    public void vkProfileIsSentWithSocauthAndSignsIn() throws Exception {
        signIn();
        // what VK's users.get and its access token hand to the presenter
        UsersResponse users = RetrofitClient.getGson().fromJson("{\"response\":[{\"id\":\"55\",\"first_name\":\"Vera\","
                + "\"last_name\":\"Kay\",\"sex\":\"1\",\"mobile_phone\":\"+79001234567\"}]}", UsersResponse.class);
        // tokenFromUrlString parses the query-style string into token "tok", user "55" and an
        // email that the users.get data does not have.
        VKAccessToken token = VKAccessToken.tokenFromUrlString("access_token=tok&user_id=55&email=vera@example.com");
        ((SignInContract.SignInPresenter) presenter().get(screen(auth))).submitUserData(new SocialProfile(users.users.get(0), token));
        idle();

        // The request joins both sources: id, phone and first plus last name come from users.get,
        // the token from the access token, and the email ends up in the server account.
        String id = PreferenceStore.getProfileId(), sent = lastCall("socauth");
        assertTrue(sent, sent.contains("\"vkId\":\"55\"") && sent.contains("\"vktoken\":\"tok\"")
                && sent.contains("\"phone\":\"+79001234567\"") && sent.contains("\"name\":\"Vera Kay\""));
        assertEquals("vera@example.com", server.user(id).get("Email").getAsString());
        next(auth, MainActivity.class);
    }
}
