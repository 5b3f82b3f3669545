package find.my.device.ui.signin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.FacebookException;
import com.facebook.h;
import com.facebook.internal.d;
import com.facebook.internal.l;
import com.facebook.login.j;
import com.facebook.login.m;
import com.facebook.login.m$3;
import com.facebook.login.q;
import com.facebook.p;
import com.hbb20.CountryCodePicker;
import com.vk.sdk.e;

import find.my.device.App;
import find.my.device.R;
import find.my.device.account.SocialUser;
import find.my.device.dialog.RecoveryDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.utils.Signer;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen offering email or phone with a password, password recovery, and sign-in through
 * VK or Facebook.
 */
public class SignInFragment extends BaseFragment implements SignInContract.SignInView {

    public final static String TAG = "find.my.device.ui.o.b";

    private View rootView;

    private ConstraintLayout phoneLayout;
    private EditText phoneEdit;
    private CountryCodePicker countryPicker;
    private ConstraintLayout emailLayout;
    private EditText emailEdit;
    private SegmentedGroup typeGroup;
    private EditText passwordEdit;
    private TextView recoveryText;

    private ImageView vkButton;
    private ImageView facebookButton;

    private Button signInButton;

    private SignInContract.SignInPresenter presenter;

    @Override
    public final void setPresenter(SignInContract.SignInPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_sign_in_title;
    }

    @Override
    public final String getFragmentTag() {
        return TAG;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        phoneLayout = rootView.findViewById(R.id.fragment_sign_in_phone_number_layout);
        phoneEdit = rootView.findViewById(R.id.fragment_sign_in_phone_number_edit_text);
        countryPicker = rootView.findViewById(R.id.fragment_sign_in_country_code_picker);

        emailLayout = rootView.findViewById(R.id.fragment_sign_in_email_layout);
        emailEdit = rootView.findViewById(R.id.fragment_sign_in_email_edit_text);

        typeGroup = rootView.findViewById(R.id.fragment_sign_in_type_button_group);
        // The checked segment decides both which input is visible and which branch onSignInClick
        // takes.
        typeGroup.setOnCheckedChangeListener((radioGroup, i) -> onTypeChanged(radioGroup, i));

        passwordEdit = rootView.findViewById(R.id.fragment_sign_in_password_edit_text);

        recoveryText = rootView.findViewById(R.id.fragment_sign_in_password_recovery_text_view);
        com.b.a.b.a_2.a(recoveryText).subscribe(o -> onRecoveryClick(o));

        vkButton = rootView.findViewById(R.id.fragment_sign_in_via_vk_button);
        com.b.a.b.a_2.a(vkButton).subscribe(o -> onVkClick(o));

        facebookButton = rootView.findViewById(R.id.fragment_sign_in_via_facebook_button);
        com.b.a.b.a_2.a(facebookButton).subscribe(o -> onFacebookClick(o));

        signInButton = rootView.findViewById(R.id.fragment_sign_in_button);
        signInButton = rootView.findViewById(R.id.fragment_sign_in_button);
        com.b.a.b.a_2.a(signInButton).subscribe(o -> onSignInClick(o));

        // The presenter is created together with the view, then started in o() and stopped in p().
        setPresenter(new SocialLoginPresenter(this));
        return rootView;
    }

    @Override
    public final void o() {
        super.o();
        presenter.start();
    }

    @Override
    public final void p() {
        super.p();

        presenter.stop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An unconsumed result still reaches super, and the social failure toast is shown after
        // it.
        if (!presenter.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Toast.makeText(App.getInstance(),
                    a(R.string.fragment_sign_in_social_fail), Toast.LENGTH_LONG).show();
        }
    }

    private void onTypeChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.fragment_sign_in_type_email_button:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fragment_sign_in_type_phone_button:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
            // Any other id, including -1 when nothing is checked, shows the phone layout.
            default:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
        }
    }

    private void onRecoveryClick(Object o) throws Exception {
        RecoveryDialog dialog = new RecoveryDialog();
        dialog.listener = new RecoveryDialog.RecoveryListener() {
            @Override
            public void onRecoveryInput(String input) {
                presenter.recoverPassword(input);
                dialog.a(false);
            }

            @Override
            public void onInvalidInput() {
                Toast.makeText(App.getInstance(), R.string.error_login, Toast.LENGTH_SHORT).show();
            }
        };
        dialog.a(B, RecoveryDialog.TAG);
    }

    private void onVkClick(Object o) throws Exception {
        // Requests the "email" scope.
        e.a(k(), new String[]{"email"});
    }

    // Clears the current Facebook session, then starts a login request for read permissions
    private void onFacebookClick(Object o) throws Exception {
        m loginManager = m.a();
        com.facebook.a_2.a(null);
        p.a(null);
        loginManager.a(false);
        m manager = m.a();
        Collection<String> permissions = Arrays.asList("public_profile, email");
        l fragmentWrapper = new l(this);
        if (permissions != null) {
            for (String permission : permissions) {
                // Any permission that m.a classifies as publish or manage aborts the login with an
                // exception before a request is built.
                if (m.a(permission)) {
                    throw new FacebookException(String.format(
                            "Cannot pass a publish or manage permission (%s) to a request for read authorization",
                            permission));
                }
            }
        }
        // The request takes an unmodifiable copy of the permissions and a fresh random id, so
        // repeated clicks never share an id.
        j.c request = new j.c(manager.a,
                Collections.unmodifiableSet(permissions != null
                        ? new HashSet<String>(permissions) : new HashSet<String>()),
                manager.b, manager.c, h.j(), UUID.randomUUID().toString());
        request.f = com.facebook.a_2.b();
        q delegate = new m.a_2(fragmentWrapper);
        com.facebook.login.l logger = m.b_2.a(delegate.a());
        if (logger != null) {
            // Logging is best effort: a JSON failure drops the extras but not the login.
            Bundle extras = com.facebook.login.l.a(request.e);
            try {
                JSONObject object = new JSONObject();
                object.put("login_behavior", request.a.toString());
                object.put("request_code", j.a());
                object.put("permissions", TextUtils.join(",", request.b));
                object.put("default_audience", request.c.toString());
                object.put("isReauthorize", request.f);
                if (logger.c != null) {
                    object.put("facebookVersion", logger.c);
                }
                extras.putString("6_extras", object.toString());
            } catch (JSONException ignored) {
            }
            logger.a.b("fb_mobile_login_start", extras);
        }
        d.a(d.b_2.Login.a(), new m$3(manager));
        // If the login screen cannot be started, the failure is reported through m.a and then
        // rethrown to the click subscriber.
        if (!m.a(delegate, request)) {
            FacebookException error = new FacebookException("Log in attempt failed: FacebookActivity could not be started. Please make sure you added FacebookActivity to the AndroidManifest.");
            m.a(delegate.a(), j.d.a_2.ERROR, null, error, false, request);
            throw error;
        }
    }

    private void onSignInClick(Object o) throws Exception {
        // With no segment checked, neither case matches and the click does nothing.
        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.fragment_sign_in_type_email_button:
                String email = emailEdit.getText().toString();
                if (Signer.isValidEmail(email)) {
                    presenter.signIn(email, passwordEdit.getText().toString());
                } else
                    Toast.makeText(App.getInstance(), a(R.string.fragment_sign_in_email_invalid),
                            Toast.LENGTH_SHORT).show();

                break;
            case R.id.fragment_sign_in_type_phone_button:
                // The number is the picker's code with a plus, followed by the typed digits. For
                // example, "+44" and "7700900123" give "+447700900123".
                String phone = countryPicker.getSelectedCountryCodeWithPlus() + phoneEdit.getText().toString();
                if (Signer.isValidPhone(phone)) {
                    presenter.signIn(phone, passwordEdit.getText().toString());
                } else
                    Toast.makeText(App.getInstance(), a(R.string.fragment_sign_in_phone_number_invalid),
                            Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public final void goToMain() {
        Intent intent = new Intent(j(), MainActivity.class);
        // k() is finished right after MainActivity is started with NEW_TASK and CLEAR_TOP.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a(intent);

        k().finish();
    }

    @Override
    public final void showToast(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showAddDataDialog(SocialUser user) {
        EditText input = new EditText(rootView.getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(rootView.getContext());
        alert.setTitle(R.string.enter_add_data);
        // The dialog made by create() is discarded, and show() builds another from the same
        // builder. That is why setting the positive button afterwards still takes effect.
        alert.setMessage(a(R.string.enter_your_email))
                .setView(input)
                .create();

        alert.setPositiveButton(R.string.ok, (dialog, which) -> {
            onEmailEntered(input, user, dialog, which);
        });
        // Cancelling closes the prompt and submits nothing.
        alert.setCancelable(true);
        alert.show();
    }

    private void onEmailEntered(EditText input, SocialUser user, DialogInterface dialog, int which) {
        String email = input.getText().toString();
        // Empty or invalid input reopens a fresh dialog for the same user, so the prompt repeats
        // until a valid email is entered or the user cancels.
        if (TextUtils.isEmpty(email) || !Signer.isValidEmail(email)) {
            showAddDataDialog(user);
        } else {
            // The email is stored on the user only after it passes validation.
            user.email = email;
            presenter.submitUserData(user);
        }
        // The current dialog is closed in both branches; any retry runs in the new dialog.
        dialog.cancel();
    }

    @Override
    public final void showPasswordRecoverySent() {
        Toast.makeText(App.getInstance(), a(R.string.fragment_sign_in_recovery_password_on_sent),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showMessage(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

}
