/*
 * Holds the sign-up verification state: which phone or email the code went to, and the code the
 * server reported. sendCodeToPhoneOrEmail() picks SMS when a phone is given and email otherwise.
 * Its success handlers store the target and the expected code before telling the view, and
 * resendCode() reuses the stored target. checkCode() compares the typed code with the stored one
 * and, on a match, posts event 213 carrying the phone or email. A successful send has to come
 * before checkCode(), since the target is only stored there.
 */
package find.my.device.ui.signup2;

import find.my.device.data.BaseResponse;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;

public final class SignUpPresenterImpl implements SignUpContract.SignUpPresenter {

    private SignUpContract.SignUpView view;

    private EventBus eventBus;
    private ApiManager apiManager;

    /**
     * Parsed from the response id on each successful send or resend; it is 0 until then.
     */
    private int expectedCode;
    /**
     * After a success exactly one of these is non-empty and the other is "", which is how
     * checkCode and resendCode choose.
     */
    private String phoneNumber;
    private String emailAddress;

    public SignUpPresenterImpl(SignUpContract.SignUpView view) {
        // Init fields
        this.view = view;

        eventBus = EventBus.getInstance();
        apiManager = ApiManager.getInstance();
    }

    @Override
    public void start() {
        view.attach(this);
    }

    @Override
    public void stop() {
        eventBus.unsubscribe(this);
    }

    @Override
    public void checkCode(String code) {
        // The typed text is compared with the int's decimal form, so "0123" never matches 123.
        if (code != null && code.equals(String.valueOf(expectedCode))) {
            // Notify next registration step
            eventBus.post(213,
                    phoneNumber.isEmpty() ? emailAddress : phoneNumber);
        } else {
            // Invalid code
            view.showInvalidCode();
        }
    }

    @Override
    public void sendCodeToPhoneOrEmail(String phoneNumber, String emailAddress) {
        // A phone wins when both are given. When both are null or empty, no request is sent and
        // the view gets no reply.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            // Send sms code
            int code = Signer.generateCode();
            // The locally generated code is sent with the request, but the code checked later is
            // the one parsed from the response id.
            apiManager.requestSmsCode(phoneNumber, code)
                    .subscribe(
                            baseResponse -> handleSmsResponse(phoneNumber, baseResponse),
                            throwable -> handleSmsError(throwable));
        } else if (emailAddress != null && !emailAddress.isEmpty()) {
            // Send email code
            int code = Signer.generateCode();
            apiManager.requestEmailCode(emailAddress, code)
                    .subscribe(
                            baseResponse -> handleEmailResponse(emailAddress, baseResponse),
                            throwable -> handleEmailError(throwable));
        }
    }

    private void handleSmsResponse(String phoneNumber, BaseResponse response) throws Exception {
        if (response.success) {
            // Integer.valueOf throws on an id that is not numeric.
            expectedCode = Integer.valueOf(response.id);
            this.phoneNumber = phoneNumber;
            // Clearing the email marks this as a phone registration for checkCode and resendCode.
            this.emailAddress = "";
            view.showCodeSent();
        } else {
            // Error
            view.showError(response.error);
        }
    }

    private void handleSmsError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
    }

    private void handleEmailResponse(String emailAddress, BaseResponse response) throws Exception {
        if (response.success) {
            expectedCode = Integer.valueOf(response.id);
            this.phoneNumber = "";
            // Clearing the phone makes checkCode post the email address.
            this.emailAddress = emailAddress;
            view.showCodeSent();
        } else {
            // Error
            view.showError(response.error);
        }
    }

    private void handleEmailError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
    }

    @Override
    public void resendCode() {
        // Uses the target stored by the last successful send; before any success both fields are
        // null and nothing is sent.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            // Send sms code
            int code = Signer.generateCode();
            apiManager.requestSmsCode(phoneNumber, code)
                    .subscribe(
                            baseResponse -> handleResendSmsResponse(baseResponse),
                            throwable -> handleResendSmsError(throwable));
        } else if (emailAddress != null && !emailAddress.isEmpty()) {
            // Send email code
            int code = Signer.generateCode();
            apiManager.requestEmailCode(emailAddress, code)
                    .subscribe(
                            baseResponse -> handleResendEmailResponse(baseResponse),
                            throwable -> handleResendEmailError(throwable));
        }
    }

    /**
     * A successful resend only replaces the expected code; the target stays as stored, and the
     * previous code stops matching.
     */
    private void handleResendSmsResponse(BaseResponse response) throws Exception {
        if (response.success) {
            expectedCode = Integer.valueOf(response.id);
            view.showCodeSent();
        } else {
            // Error
            view.showError(response.error);
        }
    }

    private void handleResendSmsError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
    }

    /**
     * Same as the SMS case: only the expected code changes, and the view returns to the code step
     * with the countdown restarted.
     */
    private void handleResendEmailResponse(BaseResponse response) throws Exception {
        if (response.success) {
            expectedCode = Integer.valueOf(response.id);
            view.showCodeSent();
        } else {
            // Error
            view.showError(response.error);
        }
    }

    private void handleResendEmailError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
    }
}
