/*
 * Runs the first sign-up step: the user picks phone or email, accepts the terms, requests a
 * verification code, then types it in. Input is validated here before it reaches
 * SignUpPresenterImpl, which answers through showCodeSent(), showError() and showInvalidCode().
 * showCodeStep() switches the form between the entry state and the code state. setTimerRunning()
 * keeps the resend button locked behind a 60-second countdown that onStart builds. The presenter
 * is created in onCreateView and started in onStart, so both the widgets and the presenter exist
 * before any presenter callback arrives.
 */
package find.my.device.ui.signup2;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jakewharton.rxbinding2.view.RxView;
import com.hbb20.CountryCodePicker;

import find.my.device.App;
import find.my.device.R;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SignUpFragment extends BaseFragment implements SignUpContract.SignUpView {

    public static final String TAG = SignUpFragment.class.getCanonicalName();
    private View view;
    private SegmentedGroup signTypeGroup;
    private ConstraintLayout phoneLayout;
    private EditText phoneEditText;
    private CountryCodePicker countryCodePicker;
    private ConstraintLayout emailLayout;
    private EditText emailEditText;
    private Button sendCodeButton;
    private EditText codeEditText;
    private Button confirmCodeButton;
    private CheckBox termsCheckBox;

    private SignUpContract.SignUpPresenter presenter;

    /**
     * Rebuilt on each onStart and cancelled in onStop; it is null until the first onStart, a case
     * setTimerRunning checks for.
     */
    private CountDownTimer countDownTimer;
    TextView sendCodeTimerText;
    Button sendCodeAgainButton;

    @Override
    public void attach(SignUpContract.SignUpPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Init fields
        phoneLayout = view.findViewById(R.id.fragment_sign_up_phone_number_layout);
        phoneEditText = view.findViewById(R.id.fragment_sign_up_phone_number_edit_text);
        countryCodePicker = view.findViewById(R.id.fragment_sign_up_country_code_picker);
        emailLayout = view.findViewById(R.id.fragment_sign_up_email_layout);
        emailEditText = view.findViewById(R.id.fragment_sign_up_email_edit_text);
        signTypeGroup = view.findViewById(R.id.fragment_sign_up_type_button_group);
        // Shows the matching input layout; onSendCodeClicked reads the checked id again rather
        // than the layouts' visibility.
        signTypeGroup.setOnCheckedChangeListener((radioGroup, i) -> onSignTypeChanged(radioGroup, i));
        termsCheckBox = view.findViewById(R.id.fragment_sign_up_terms_check_box);
        // LinkMovementMethod makes the links in the terms label clickable.
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        // The send button is enabled only while the terms box is ticked.
        termsCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onTermsChanged(compoundButton, isChecked));
        codeEditText = view.findViewById(R.id.fragment_sign_up_code_edit_text);
        sendCodeTimerText = view.findViewById(R.id.fragment_sign_up_send_code_timer_text_view);
        sendCodeButton = view.findViewById(R.id.fragment_sign_up_send_code_button);
        RxView.clicks(sendCodeButton)
                .subscribe(clicked -> onSendCodeClicked(clicked));
        confirmCodeButton = view.findViewById(R.id.fragment_sign_up_confirm_code_button);
        RxView.clicks(confirmCodeButton)
                .subscribe(clicked -> onConfirmClicked(clicked));

        sendCodeAgainButton = view.findViewById(R.id.fragment_sign_up_send_code_again_button);
        RxView.clicks(sendCodeAgainButton)
                .subscribe(clicked -> onSendAgainClicked(clicked));

        presenter = new SignUpPresenterImpl(this);
        // Sets the entry state: inputs enabled, code widgets hidden, and send enabled only if the
        // terms are already ticked.
        showCodeStep(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 60000 ms with 1000 ms ticks gives roughly one label update per second; with 42000 ms
        // left, the label shows 42. A countdown running before onStop is not resumed, because a
        // new timer is built here.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long ms) {
                // getString throws once the fragment is detached from its context, so a failed
                // label update is printed and skipped.
                try {
                    sendCodeTimerText.setText(getString(R.string.fragment_sign_up_send_code_timer_label,
                            String.valueOf(ms / 1000)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the label hides and resend becomes available.
                sendCodeTimerText.setVisibility(View.GONE);
                sendCodeAgainButton.setEnabled(true);
            }
        };
        presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.stop();
        // Cancelling here also re-enables resend, so coming back to the screen does not leave the
        // button locked.
        setTimerRunning(false);
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_sign_up_title;
    }

    /* Handlers */

    private void onSignTypeChanged(RadioGroup radioGroup, int checkedId) {
        // Any id other than the email button, including none, shows the phone layout.
        switch (checkedId) {
            case R.id.fragment_sign_up_type_email_button:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fragment_sign_up_type_phone_button:
            default:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void onTermsChanged(CompoundButton compoundButton, boolean isChecked) {
        // showCodeStep relies on this too, since it sets the button's enabled state from the
        // checkbox.
        sendCodeButton.setEnabled(isChecked);
    }

    private void onSendCodeClicked(Object clicked) throws Exception {
        // Send code
        String emailPhoneNumber;
        // With neither button checked, no case matches and nothing is sent.
        switch (signTypeGroup.getCheckedRadioButtonId()) {
            case R.id.fragment_sign_up_type_email_button:
                emailPhoneNumber = emailEditText.getText().toString();
                // An invalid email shows a toast and leaves the button enabled, so the user can
                // try again.
                if (Signer.isValidEmail(emailPhoneNumber)) {
                    // Disable button
                    sendCodeButton.setEnabled(false);
                    // Passing null for the phone makes the presenter take its email branch.
                    presenter.sendCodeToPhoneOrEmail(null, emailPhoneNumber);
                } else {
                    // Email invalid
                    Toast.makeText(App.getInstance(),
                            getString(R.string.fragment_sign_in_email_invalid), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fragment_sign_up_type_phone_button:
                // Compose phone number
                emailPhoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneEditText.getText().toString();
                // The number is the picker's code with '+' followed by the typed digits, so "+44"
                // and "7700900123" give "+447700900123".
                if (Signer.isValidPhoneNumber(emailPhoneNumber)) {
                    // Disable button
                    sendCodeButton.setEnabled(false);
                    presenter.sendCodeToPhoneOrEmail(emailPhoneNumber, null);
                } else {
                    // Phone invalid
                    Toast.makeText(App.getInstance(),
                            getString(R.string.fragment_sign_in_phone_number_invalid), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The comparison with the expected code is done by the presenter.
     */
    private void onConfirmClicked(Object clicked) throws Exception {
        // Confirm Code
        presenter.checkCode(codeEditText.getText().toString());
    }

    /**
     * The presenter resends to whichever target the last successful send stored.
     */
    private void onSendAgainClicked(Object clicked) throws Exception {
        // Send Code again
        presenter.resendCode();
    }

    /* SignUpView */

    private void showCodeStep(boolean sendCodeClicked) {
        // True locks the identifier inputs, so the user cannot change the target while entering
        // its code; false unlocks them.
        signTypeGroup.setEnabled(!sendCodeClicked);
        countryCodePicker.setEnabled(!sendCodeClicked);
        countryCodePicker.setCcpClickable(!sendCodeClicked);
        phoneEditText.setEnabled(!sendCodeClicked);
        emailEditText.setEnabled(!sendCodeClicked);
        sendCodeButton.setVisibility(sendCodeClicked ? View.GONE : View.VISIBLE);
        // Send is enabled from the terms state alone, whichever step is shown.
        sendCodeButton.setEnabled(termsCheckBox.isChecked());
        termsCheckBox.setVisibility(sendCodeClicked ? View.GONE : View.VISIBLE);
        codeEditText.setVisibility(sendCodeClicked ? View.VISIBLE : View.GONE);
        confirmCodeButton.setVisibility(sendCodeClicked ? View.VISIBLE : View.GONE);
        sendCodeAgainButton.setVisibility(sendCodeClicked ? View.VISIBLE : View.GONE);
        sendCodeTimerText.setVisibility(sendCodeClicked ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after a successful send or resend: it re-enables send, restarts the countdown and
     * switches to the code step.
     */
    @Override
    public void showCodeSent() {
        // Enable button
        sendCodeButton.setEnabled(true);
        // Start timer
        setTimerRunning(true);
        showCodeStep(true);
    }

    /**
     * Re-enables the send button that onSendCodeClicked disabled; a failed resend leaves the code
     * step in place.
     */
    @Override
    public void showError(String message) {
        // Enable button
        sendCodeButton.setEnabled(true);
        // Show Toast
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only shows a toast; the entered code stays so the user can correct it.
     */
    @Override
    public void showInvalidCode() {
        // Show Toast
        Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_code_invalid), Toast.LENGTH_LONG).show();
    }

    /**
     * True disables resend and starts the countdown, whose onFinish re-enables it; false cancels
     * the countdown and re-enables resend at once. While countDownTimer is still null, only the
     * widget states change.
     */
    private void setTimerRunning(boolean running) {
        if (running) {
            sendCodeAgainButton.setEnabled(false);
            // Run timer
            sendCodeTimerText.setVisibility(View.VISIBLE);
            if (countDownTimer != null) {
                countDownTimer.start();
            }
        } else {
            // Cancel timer
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            sendCodeTimerText.setVisibility(View.GONE);
            sendCodeAgainButton.setEnabled(true);
        }
    }
}
