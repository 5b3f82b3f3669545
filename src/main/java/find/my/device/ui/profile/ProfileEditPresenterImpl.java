/*
 * Loads the profile whose id is stored in preferences, keeps it in memory, and sends edits, photo
 * uploads, password changes and account deletion to the API, reporting results to the view.
 * Network operations post event 100 with true before their request and with false from their later
 * handlers. The loaded profile is shared state read by edits, password changes and the password
 * dialog. The event 404 subscription that triggers a profile submit is made only after that
 * profile has loaded.
 */
package find.my.device.ui.profile;

import android.text.TextUtils;
import android.util.Patterns;

import find.my.device.account.UserInfo;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.io.File;

public final class ProfileEditPresenterImpl implements ProfileEditContract.ProfileEditPresenter {

  private ProfileEditContract.ProfileEditView view;
  private EventBus eventBus;
  private ApiManager apiClient;
  /**
   * Null until onProfileLoaded runs; onChangePasswordClick checks for that, and updateProfile,
   * changePassword and onImageUploaded expect the load to have happened first.
   */
  private UserProfile currentProfile;

  public ProfileEditPresenterImpl(ProfileEditContract.ProfileEditView view) {
    this.view = view;
    eventBus = EventBus.getInstance();
    apiClient = ApiManager.getInstance();
  }

  @Override public void start() {
    view.attach(this);
    // event 100 toggles the progress state
    eventBus.post(100, true);
    String profileId = PreferenceStore.getProfileId();
    // The signature covers the profile id plus a fixed suffix string, and deleteAccount builds it
    // the same way.
    String sign = Signer.sign(profileId + "YOUR_SIGNING_SALT");
    // doOnError shows the error and clears progress, then ignoreError consumes the same error so
    // it is not rethrown; onLoadFinished runs only on successful completion.
    apiClient.getUserInfo(profileId, sign, profileId)
        .doOnError(this::onRequestError)
        .subscribe(this::onProfileLoaded, ProfileEditPresenterImpl::ignoreError,
            this::onLoadFinished);
  }

  @Override public void stop() {
    // Removes this presenter's bus subscriptions, including event 404, so no submit arrives while
    // stopped; the next start subscribes again after reloading.
    eventBus.unsubscribe(this);
  }

  private void onProfileLoaded(UserProfile profile) throws Exception {
    currentProfile = profile;
    eventBus.subscribe(404, this, this::onSubmitRequested);
    view.showProfile(profile);
  }

  private void onLoadFinished() throws Exception {
    eventBus.post(100, false);
  }

  @Override public void uploadPhoto(String path) {
    eventBus.post(100, true);
    File file = new File(path);
    // A missing file ends the upload at once, clearing progress with no message.
    if (!file.exists()) {
      eventBus.post(100, false);
      return;
    }
    // Upload errors are shown by onRequestError and then printed by logError.
    apiClient.uploadFile(file)
        .doOnError(this::onRequestError)
        .subscribe(this::onImageUploaded, ProfileEditPresenterImpl::logError);
  }

  private void onImageUploaded(String response) throws Exception {
    // the first nine characters of the response are not part of the URL
    String url = response.length() > 9 ? response.substring(9) : "";
    // Example: a response of nine characters or fewer gives an empty url and the generic message.
    if (TextUtils.isEmpty(url)) {
      view.showLongMessage("Unknown error");
      eventBus.post(100, false);
    } else {
      // Only text matching the web URL pattern becomes the new picture and is stored in
      // currentProfile, which updateProfile later wraps in UserInfo; any other text is shown as it
      // stands.
      if (Patterns.WEB_URL.matcher(url).matches()) {
        currentProfile.picUrl = url;
        view.showProfileImage(url);
        eventBus.post(100, false);
      } else {
        view.showLongMessage(url);
        eventBus.post(100, false);
      }
    }
  }

  private void onRequestError(Throwable throwable) {
    view.showError(throwable.getLocalizedMessage());
    eventBus.post(100, false);
  }

  private static void logError(Throwable throwable) throws Exception {
    throwable.printStackTrace();
  }

  @Override public void onChangePasswordClick() {
    if (currentProfile == null) {
      return;
    }
    view.showChangePasswordDialog(currentProfile.pass);
  }

  @Override public void deleteAccount() {
    eventBus.post(100, true);
    String profileId = PreferenceStore.getProfileId();
    String sign = Signer.sign(profileId + "YOUR_SIGNING_SALT");
    // Unlike the other requests, this one calls the API interface directly and applies the
    // schedulers itself.
    apiClient.api.removeAccount(profileId, sign).compose(
        RxSchedulers.applySchedulers()).subscribe(this::onAccountDeleteResult, this::onAccountDeleteError,
        this::onAccountDeleteFinished);
  }

  private void onAccountDeleteResult(BaseResponse baseResponse) throws Exception {
    if (baseResponse.success) {
      view.showAccountDeleted();
      // After a successful delete, the stored profile id is cleared and event 215 is posted with
      // no payload.
      PreferenceStore.clearProfileId();
      eventBus.post(215, null);
    } else {
      view.showDeleteAccountError(baseResponse.error);
    }
  }

  private void onAccountDeleteError(Throwable throwable) throws Exception {
    view.showDeleteAccountError(throwable.getLocalizedMessage());
  }

  private void onAccountDeleteFinished() throws Exception {
    eventBus.post(100, false);
  }

  private void onSubmitRequested(Object o) throws Exception {
    view.requestProfileSubmit();
  }

  @Override public void updateProfile(String name, String status) {
    eventBus.post(100, true);
    // The fields are written into the shared profile before the request, so they stay in
    // currentProfile even if the update fails.
    currentProfile.name = name;
    currentProfile.status = status;
    apiClient.updateUser(new UserInfo(currentProfile)).subscribe(this::onUpdateResult,
        this::onUpdateError, this::onUpdateFinished);
  }

  private void onUpdateResult(BaseResponse baseResponse) throws Exception {
    if (baseResponse.success) {
      view.showProfileUpdated();
    } else {
      view.showUpdateProfileError(baseResponse.error);
    }
  }

  private void onUpdateError(Throwable throwable) throws Exception {
    view.showUpdateProfileError(throwable.getLocalizedMessage());
  }

  private void onUpdateFinished() throws Exception {
    eventBus.post(100, false);
  }

  @Override public void changePassword(String newPassword) {
    eventBus.post(100, true);
    // Sends only the profile id and the new password, not the rest of the profile.
    apiClient.updateUser(new UserInfo(currentProfile.id, newPassword))
        .subscribe(this::onPasswordResult, this::onPasswordError, this::onPasswordFinished);
  }

  private void onPasswordResult(BaseResponse baseResponse) throws Exception {
    if (baseResponse.success) {
      view.showPasswordChanged();
    } else {
      view.showError(baseResponse.error);
    }
  }

  private void onPasswordError(Throwable throwable) throws Exception {
    view.showError(throwable.getLocalizedMessage());
  }

  private void onPasswordFinished() throws Exception {
    eventBus.post(100, false);
  }

  private static void ignoreError(Throwable throwable) throws Exception {

  }
}
