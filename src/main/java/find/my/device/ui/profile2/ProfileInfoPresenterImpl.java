/*
 * Loads the signed-in user's profile when started and turns the fragment's row taps into event-bus
 * posts or view calls. start() reads the profile id from PreferenceStore, signs it and requests
 * the user info. The result is kept in the profile field, which the map-settings, user-events and
 * support actions require, so those taps do nothing until it arrives. Code 100 is posted with true
 * when the request begins, and with false when it completes, fails or is cancelled by stop().
 */
package find.my.device.ui.profile2;

import android.content.Context;
import android.os.Build;

import find.my.device.R;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;

import io.reactivex.disposables.Disposable;

public final class ProfileInfoPresenterImpl implements ProfileInfoContract.ProfileInfoPresenter {
  private ProfileInfoContract.ProfileInfoView view;

  private EventBus eventBus;
  private ApiManager apiClient;
  private UserProfile profile;
  private Disposable profileRequest;

  public ProfileInfoPresenterImpl(ProfileInfoContract.ProfileInfoView view) {
    this.view = view;

    eventBus = EventBus.getInstance();
    apiClient = ApiManager.getInstance();
  }

  @Override public void start() {
    view.attach(this);

    eventBus.post(100, true);
    final String profileId = PreferenceStore.getProfileId();
    // Signed with Signer.sign of the profile id plus a constant suffix; logout and search sign
    // their requests the same way.
    final String sign = Signer.sign(profileId + "API_SECRET");
    // The profile id is passed as both the first and the third argument. doOnError runs before the
    // empty onLoadError consumer, so a failure still shows its message and posts the false code.
    profileRequest = apiClient.getUserInfo(
        profileId,
        sign,
        profileId
    ).doOnError(this::onProfileError
    ).subscribe(
        this::setProfile,
        ProfileInfoPresenterImpl::onLoadError,
        this::hideLoading
    );
  }

  @Override public void stop() {
    // A profile request still running is cancelled; start() loads the profile again.
    if (profileRequest != null && !profileRequest.isDisposed()) {
      profileRequest.dispose();
      eventBus.post(100, false);
    }
    eventBus.unsubscribe(this);
  }

  private void setProfile(UserProfile data)
      throws Exception {
    this.profile = data;
    view.showProfile(data);
  }

  private void onProfileError(Throwable t) {
    view.showMessage(t.getLocalizedMessage());
    eventBus.post(100, false);
  }

  private void hideLoading()
      throws Exception {
    eventBus.post(100, false);
  }


  @Override public void openProfileEdit() {
    eventBus.post(202, null);
  }

  @Override public void sendSupportEmail(Context context) {
    // Returns silently unless a profile with an id is loaded. The body is formatted with the id,
    // the fixed version string, the OS release, the device model and the locale's country.
    if (profile == null) {
      return;
    }

    if (profile.id == null) {
      return;
    }

    Signer.sendEmail(
        context,
        context.getString(R.string.support_email),
        context.getString(R.string.app_issue_mail_subject),
        context.getString(
            R.string.app_issue_mail_text,
            profile.id,
            "1.0.2",
            Build.VERSION.RELEASE,
            Build.MODEL,
            context.getResources().getConfiguration().locale.getCountry()
        )
    );
  }

  @Override public void logout() {
    // Logout
    final String profileId = PreferenceStore.getProfileId();
    final String sign = Signer.sign(profileId + "API_SECRET");
    String fcmToken = "";
    apiClient.updateFcmToken(profileId, fcmToken, sign).subscribe(
        response -> ignoreResponse(response),
        ProfileInfoPresenterImpl::ignoreError
    );

    PreferenceStore.clearProfileId();
    eventBus.post(215, null);
  }

  private static void ignoreResponse(BaseResponse response)
      throws Exception {

  }

  private static void ignoreError(Throwable t)
      throws Exception {

  }

  private static void onLoadError(Throwable t)
      throws Exception {

  }

  @Override public void openMapSettings() {
    // Like openUserEvents, this passes the loaded profile as the event payload and does nothing
    // before the profile arrives.
    if (profile == null) {
      return;
    }

    eventBus.post(218, profile);
  }

  @Override public void showPurchaseLock() {
    view.showPurchaseLockDialog();
  }

  @Override public void openUserEvents() {
    if (profile == null) {
      return;
    }

    eventBus.post(220, profile);
  }

}
