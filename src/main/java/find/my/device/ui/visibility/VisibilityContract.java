/*
 * Defines the screen for choosing which friends are shown: the view lists the friends or reports
 * empty and error states, and the presenter saves the choice.
 */
package find.my.device.ui.visibility;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface VisibilityContract {
    interface View extends Attachable<Presenter> {
        void showEmpty();

        void showError();

        void showMessage(String message);

        void showFriends(List<UserProfile> friends);
    }

    interface Presenter extends Lifecycle {
        void save();
    }
}
