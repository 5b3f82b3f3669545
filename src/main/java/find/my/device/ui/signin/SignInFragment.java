/*
 * Builds the sign-in form: a segmented control switches between email and phone input, and there
 * are controls for password recovery, VK login and Facebook login. Clicks are observed through
 * RxView and routed to private handlers, which check the login with Signer before calling the
 * presenter. Activity results are offered to the presenter first, and results it does not claim
 * show a failure toast. The presenter drives the rest of the flow through the view methods, such
 * as asking for a missing email or moving to MainActivity.
 */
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

import com.facebook.login.LoginManager;
import com.hbb20.CountryCodePicker;
import com.jakewharton.rxbinding2.view.RxView;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;

import find.my.device.App;
import find.my.device.R;
import find.my.device.account.SocialProfile;
import find.my.device.dialog.RecoveryDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.util.Signer;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;

public class SignInFragment extends BaseFragment implements SignInContract.SignInView {

    public final static String TAG = SignInFragment.class.getCanonicalName();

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
    public final void attach(SignInContract.SignInPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_sign_in_title;
    }

    @Override
    public final String getFragmentName() {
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
        // When email is checked, the email layout is shown. Any other checked id shows the phone
        // layout.
        typeGroup.setOnCheckedChangeListener((radioGroup, i) -> onTypeChanged(radioGroup, i));

        passwordEdit = rootView.findViewById(R.id.fragment_sign_in_password_edit_text);

        recoveryText = rootView.findViewById(R.id.fragment_sign_in_password_recovery_text_view);
        // Each handler declares throws Exception because it runs as an RxJava consumer. The
        // Disposables returned by subscribe are not kept.
        RxView.clicks(recoveryText).subscribe(o -> onRecoveryClick(o));

        vkButton = rootView.findViewById(R.id.fragment_sign_in_via_vk_button);
        RxView.clicks(vkButton).subscribe(o -> onVkClick(o));

        facebookButton = rootView.findViewById(R.id.fragment_sign_in_via_facebook_button);
        RxView.clicks(facebookButton).subscribe(o -> onFacebookClick(o));

        signInButton = rootView.findViewById(R.id.fragment_sign_in_button);
        RxView.clicks(signInButton).subscribe(o -> onSignInClick(o));

        // The presenter is created together with the view, then started in onResume() and stopped in onPause().
        attach(new SocialLoginPresenter(this));
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public final void onPause() {
        super.onPause();

        presenter.stop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result the presenter does not claim, whatever its request code, goes to the
        // superclass and also produces the social-login failure toast.
        if (!presenter.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Toast.makeText(App.getInstance(),
                    getString(R.string.fragment_sign_in_social_fail), Toast.LENGTH_LONG).show();
        }
    }

    private void onTypeChanged(RadioGroup radioGroup, int checkedId) {
        // Only the email id selects the email layout. The phone id and any other id, including -1
        // when the group has nothing checked, end with the phone layout visible and the email
        // layout gone.
        switch (checkedId) {
            case R.id.fragment_sign_in_type_email_button:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fragment_sign_in_type_phone_button:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
            default:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
        }
    }

    private void onRecoveryClick(Object o) throws Exception {
        // A new dialog is built on each tap, and the listener captures it. Valid input starts
        // recovery through the presenter and then dismisses the dialog. Invalid input only shows
        // the login error toast from here.
        RecoveryDialog dialog = new RecoveryDialog();
        dialog.listener = new RecoveryDialog.RecoveryListener() {
            @Override
            public void onRecoveryInput(String input) {
                presenter.recoverPassword(input);
                dialog.dismiss();
            }

            @Override
            public void onInvalidInput() {
                Toast.makeText(App.getInstance(), R.string.error_login, Toast.LENGTH_SHORT).show();
            }
        };
        dialog.show(getFragmentManager(), RecoveryDialog.TAG);
    }

    private void onVkClick(Object o) throws Exception {
        // VK login is started from the host activity and requests only the email scope.
        VKSdk.login(getActivity(), VKScope.EMAIL);
    }

    // Clears the current Facebook session, then starts a login request for read permissions
    private void onFacebookClick(Object o) throws Exception {
        LoginManager.getInstance().logOut();
        // The fragment overload takes a support-library Fragment, so the login starts from the
        // activity, which hands the result on to this fragment.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
    }

    private void onSignInClick(Object o) throws Exception {
        // The checked segment decides which field is read as the login. If neither id is checked,
        // nothing is sent.
        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.fragment_sign_in_type_email_button:
                String email = emailEdit.getText().toString();
                if (Signer.isValidEmail(email)) {
                    // Only the login is validated. The password goes to the presenter exactly as
                    // typed, even when empty.
                    presenter.signIn(email, passwordEdit.getText().toString());
                } else
                    Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_in_email_invalid),
                            Toast.LENGTH_SHORT).show();

                break;
            case R.id.fragment_sign_in_type_phone_button:
                // The login is the selected code with its plus sign followed by the typed digits.
                // For example, +44 and 7700900123 give +447700900123, and that whole string is
                // validated and sent.
                String phone = countryPicker.getSelectedCountryCodeWithPlus() + phoneEdit.getText().toString();
                if (Signer.isValidPhoneNumber(phone)) {
                    presenter.signIn(phone, passwordEdit.getText().toString());
                } else
                    Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_in_phone_number_invalid),
                            Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public final void goToMain() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // The activity is finished right after MainActivity is started with NEW_TASK and CLEAR_TOP.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        getActivity().finish();
    }

    @Override
    public final void showToast(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showAddDataDialog(SocialProfile user) {
        // The input field and the builder both use the root view's context, so this runs only
        // while the fragment's view exists.
        EditText input = new EditText(rootView.getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(rootView.getContext());
        alert.setTitle(R.string.enter_add_data);
        // The dialog returned by create() is not kept. show() below builds and shows another
        // dialog from the same builder, which by then also carries the OK button.
        alert.setMessage(getString(R.string.enter_your_email))
                .setView(input)
                .create();

        // Only a positive button is set. Because the dialog is cancelable, back or an outside
        // touch closes it without submitting anything.
        alert.setPositiveButton(R.string.ok, (dialog, which) -> {
            onEmailEntered(input, user, dialog, which);
        });
        alert.setCancelable(true);
        alert.show();
    }

    private void onEmailEntered(EditText input, SocialProfile user, DialogInterface dialog, int which) {
        String email = input.getText().toString();
        // An empty or invalid email opens a new dialog for the same profile, so the user is asked
        // again until a valid address is entered or the dialog is cancelled. A valid address is
        // written into the profile before the profile goes to the presenter.
        if (TextUtils.isEmpty(email) || !Signer.isValidEmail(email)) {
            showAddDataDialog(user);
        } else {
            user.email = email;
            presenter.submitUserData(user);
        }
        // The current dialog is cancelled in both branches, after any replacement dialog has
        // already been shown.
        dialog.cancel();
    }

    @Override
    public final void showPasswordRecoverySent() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_in_recovery_password_on_sent),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showMessage(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

}
