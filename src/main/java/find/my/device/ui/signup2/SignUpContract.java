package find.my.device.ui.signup2;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface SignUpContract {

    interface SignUpPresenter extends Lifecycle {
        // Actions
        void sendCodeToPhoneOrEmail(String phoneNumber, String emailAddress);

        void sendCode(String code);

        void confirmCode();
    }

    interface SignUpView extends Attachable<SignUpPresenter> {
        // Methods
        void showLoading();

        void showError(String message);

        void showInvalidCode();
    }

}
