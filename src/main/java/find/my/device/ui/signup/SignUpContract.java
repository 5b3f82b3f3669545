/*
 * Pairs the sign-up view, which shows avatars, errors and messages and opens the main screen, with
 * a presenter that uploads avatars and registers.
 */
package find.my.device.ui.signup;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface SignUpContract {

    interface SignUpView extends Attachable<SignUpPresenter> {

        void showUploadError(String url);

        void showAvatar(String url);

        void showMessage(String text);

        void openMain();
    }

    interface SignUpPresenter extends Lifecycle {

        void uploadAvatar(String imagePath);

        void signUp(String name, String password);
    }
}
