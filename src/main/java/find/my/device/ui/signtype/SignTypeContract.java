/*
 * Declares the presenter actions and the view side of the screen that chooses between sign-up and
 * sign-in.
 */
package find.my.device.ui.signtype;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface SignTypeContract {

    interface SignTypePresenter extends Lifecycle {
        // Actions
        void showSignUp();
        void showSignIn();
    }

    interface SignTypeView extends Attachable<SignTypePresenter> {

    }

}
