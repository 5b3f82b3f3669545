/*
 * Defines the two halves of the profile screen: a view that renders a profile, a purchase prompt
 * and messages, and a presenter driven by lifecycle calls and by the view's user actions.
 */
package find.my.device.ui.profile2;

import android.content.Context;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface ProfileInfoContract {
  interface ProfileInfoView extends Attachable<ProfileInfoPresenter> {
    void showProfile(UserProfile data);
    void showPurchaseLockDialog();
    void showMessage(String message);
  }

  interface ProfileInfoPresenter extends Lifecycle {
    void logout();
    void openUserEvents();
    void showPurchaseLock();
    void openMapSettings();
    void openProfileEdit();
    void sendSupportEmail(Context context);
  }
}
