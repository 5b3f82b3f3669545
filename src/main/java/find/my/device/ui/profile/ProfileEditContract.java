/*
 * Declares the two halves of the profile editing screen: a presenter driven by lifecycle calls and
 * user actions, and a view that can be attached to a presenter and shows profile data, results and
 * errors.
 */
package find.my.device.ui.profile;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface ProfileEditContract {

  interface ProfileEditPresenter extends Lifecycle {

    void uploadPhoto(String path);

    void updateProfile(String name, String status);

    void changePassword(String newPassword);

    void onChangePasswordClick();

    void deleteAccount();
  }

  interface ProfileEditView extends Attachable<ProfileEditPresenter> {

    void showProfileImage(String url);

    void showLongMessage(String message);

    void showChangePasswordDialog(String oldPassword);

    void showAccountDeleted();

    void showDeleteAccountError(String localizedMessage);

    /**
     * Asks the view to hand its current field text back to the presenter as a profile update.
     */
    void requestProfileSubmit();

    void showProfileUpdated();

    void showUpdateProfileError(String localizedMessage);

    void showProfile(UserProfile profile);

    void showPasswordChanged();

    void showError(String localizedMessage);
  }
}
