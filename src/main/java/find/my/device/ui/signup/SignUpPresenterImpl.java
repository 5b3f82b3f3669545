/*
 * Runs registration as a chain of asynchronous callbacks, each launched from the previous step's
 * success handler: register, store and sign the profile id, fetch the profile, then update it.
 * start subscribes to the event bus and stop unsubscribes. The avatar URL is held in a field and
 * copied into the profile only when updateProfile runs.
 */
package find.my.device.ui.signup;

import android.text.TextUtils;
import android.util.Patterns;

import find.my.device.account.Credentials;
import find.my.device.account.UserInfo;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.privacy.PrivacyLevel;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;
import find.my.device.util.Signer;

import java.io.File;

/**
 * Drives registration: avatar upload, sign-up with the login from the event bus, then a profile
 * update with the avatar URL and privacy level. It posts true on event 100 when work starts, and
 * false after an avatar upload or sign-up failure.
 */
public final class SignUpPresenterImpl implements SignUpContract.SignUpPresenter {

    /**
     * Volatile because the callbacks that write these fields may run on other threads than their
     * readers.
     */
    private volatile UserProfile profile = null;

    private volatile String login;

    /**
     * Stays null until an upload response passes the URL check; updateProfile copies whatever it
     * holds, null included, into picUrl.
     */
    private volatile String avatarUrl;

    private SignUpContract.SignUpView view;

    private EventBus eventBus = null;

    private ApiManager apiManager = null;

    public SignUpPresenterImpl(SignUpContract.SignUpView view) {
        this.view = view;
        this.eventBus = EventBus.getInstance();
        this.apiManager = ApiManager.getInstance();
    }

    private static void ignoreResult(BaseResponse response) throws Exception {}

    private static void ignoreError(Throwable e) throws Exception {}

    private static void logError(Throwable e) throws Exception {
        e.printStackTrace();
    }

    @Override
    public void start() {
        view.attach(this);
        // The login arrives only through event 213. If signUp runs before that, the credentials
        // carry a null login.
        eventBus.subscribe(213, this, this::onLoginReceived);
    }

    private void onLoginReceived(Object login) throws Exception {
        this.login = (String) login;
    }

    @Override
    public void stop() {
        eventBus.unsubscribe(this);
    }

    @Override
    public void uploadAvatar(String imagePath) {
        eventBus.post(100, true);
        File file = new File(imagePath);
        if (!file.exists()) return;
        // doOnError runs onUploadError first, which shows the message and posts false; then
        // logError in subscribe prints the trace.
        apiManager.uploadFile(file)
                .doOnError(this::onUploadError)
                .subscribe(this::handleUploadResult, SignUpPresenterImpl::logError);
    }

    private void handleUploadResult(String response) throws Exception {
        // the upload response carries a 9-character prefix before the URL
        String cleanUrl = response.length() > 9 ? response.substring(9) : "";
        // Example: a response of 9 characters or fewer becomes empty and takes the Unknown error
        // branch; a longer one is kept only if Patterns.WEB_URL matches.
        if (!TextUtils.isEmpty(cleanUrl)) {
            if (Patterns.WEB_URL.matcher(cleanUrl).matches()) {
                avatarUrl = cleanUrl;
                view.showAvatar(avatarUrl);
                eventBus.post(100, false);
            } else {
                view.showUploadError(cleanUrl);
                eventBus.post(100, false);
            }
        } else {
            view.showUploadError("Unknown error");
            eventBus.post(100, false);
        }
    }

    @Override
    public void signUp(String name, String password) {
        eventBus.post(100, true);
        Credentials credentials = new Credentials(name, login, password);
        apiManager.api.registration(credentials)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::onSignUpResponse, this::onSignUpError);
    }

    private void onSignUpError(Throwable throwable) throws Exception {
        view.showMessage(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onSignUpResponse(BaseResponse response) throws Exception {
        if (response.success) {
            // The id is stored before it is read back, because the signature and both follow-up
            // requests use the stored value.
            PreferenceStore.setProfileId(response);
            PreferenceStore.setProfileName(login);
            String profileId = PreferenceStore.getProfileId();
            // The signature covers the profile id followed by a fixed suffix and is reused for
            // both requests below.
            String sign = Signer.sign(profileId + "SIGN_SALT_PLACEHOLDER");
            String fcmToken = PreferenceStore.getFcmToken();
            // Not chained to the user-info request; ignoreResult and ignoreError discard its
            // outcome.
            apiManager.updateFcmToken(profileId, fcmToken, sign)
                    .subscribe(SignUpPresenterImpl::ignoreResult,
                                SignUpPresenterImpl::ignoreError);
            // Errors here go to onUploadError, which shows the message and posts false like the
            // other failure handlers.
            apiManager.getUserInfo(profileId, sign, profileId)
                    .subscribe(this::updateProfile, this::onUploadError);
        } else {
            view.showMessage(response.error);
            eventBus.post(100, false);
        }
    }

    private void updateProfile(UserProfile profile) throws Exception {
        this.profile = profile;
        this.profile.picUrl = avatarUrl;
        // Overwrites the fetched values: the picture becomes the uploaded URL and the privacy
        // level is fixed to FRIENDS before the update is sent.
        this.profile.status = PrivacyLevel.FRIENDS.value;
        apiManager.updateUser(new UserInfo(this.profile))
                .subscribe(this::onProfileUpdated, this::onProfileError);
    }

    private void onProfileUpdated(BaseResponse response) throws Exception {
        if (response.success) {
            // Success leaves event 100 as it is and navigates away; only the failure branch posts
            // false.
            view.openMain();
        } else {
            view.showMessage(response.error);
            eventBus.post(100, false);
        }
    }

    private void onProfileError(Throwable throwable) throws Exception {
        view.showMessage(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onUploadError(Throwable throwable) throws Exception {
        view.showMessage(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }
}
