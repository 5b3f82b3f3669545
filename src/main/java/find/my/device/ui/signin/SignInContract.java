/*
 * Defines the sign-in exchange. The view reports password login, password recovery, completed
 * social profiles and activity results to the presenter. The presenter answers with toasts,
 * messages, a dialog asking for missing data, a recovery-sent notice or a move to the main screen.
 */
package find.my.device.ui.signin;

import android.content.Intent;

import find.my.device.account.SocialProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface SignInContract {

    interface SignInView extends Attachable<SignInPresenter> {
        void showAddDataDialog(SocialProfile user);

        void showToast(String message);

        void showPasswordRecoverySent();

        void showMessage(String message);

        void goToMain();
    }

    interface SignInPresenter extends Lifecycle {
        void signIn(String login, String password);

        void recoverPassword(String login);

        void submitUserData(SocialProfile user);

        /**
         * Returns whether the presenter consumed the result; SignInFragment falls back to its own
         * handling when it returns false.
         */
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }
}
