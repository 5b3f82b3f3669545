/*
 * Contract for the code step of sign-up. The presenter sends a code to a phone or email, then
 * checks or resends it; the view reports a sent code, an error or a wrong code.
 */
package find.my.device.ui.signup2;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface SignUpContract {

    interface SignUpPresenter extends Lifecycle {
        // Actions
        void sendCodeToPhoneOrEmail(String phoneNumber, String emailAddress);

        void checkCode(String code);

        void resendCode();
    }

    interface SignUpView extends Attachable<SignUpPresenter> {
        // Methods
        void showCodeSent();

        void showError(String message);

        void showInvalidCode();
    }

}
