package find.my.device.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.e;
import com.facebook.f;
import com.facebook.i;
import com.facebook.internal.d;
import com.facebook.internal.v;
import com.facebook.l;
import com.facebook.login.m;
import com.facebook.login.m$1;
import com.facebook.login.o;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vk.sdk.c_2;

import find.my.device.account.Credentials;
import find.my.device.account.UserProfile;
import find.my.device.data.BaseResponse;
import find.my.device.data.FacebookProfile;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UsersResponse;
import find.my.device.data.VkUser;
import find.my.device.event.EventBus;
import find.my.device.util.Logger;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RetrofitClient;
import find.my.device.utility_api.RxSchedulers;

import org.json.JSONObject;

public final class SocialLoginPresenter implements SignInContract.SignInPresenter {

    SignInContract.SignInView view;

    private EventBus eventBus;
    private ApiManager apiManager;

    private c_2<com.vk.sdk.b_2> vkCallback;
    private e callbackManager;

    public SocialLoginPresenter(SignInContract.SignInView view) {
        // Init fields
        this.view = view;

        eventBus = EventBus.getInstance();
        apiManager = ApiManager.getInstance();
    }

    @Override
    public void start() {
        view.setPresenter(this);

        // Init VK callback
        vkCallback = new c_2<com.vk.sdk.b_2>() {
            @Override
            public void a(com.vk.sdk.b_2 vkAccessToken) {
                // Logged in, request the user's profile
                new com.vk.sdk.a.b.b_2()
                        .a(com.vk.sdk.a.c_2.a("fields", "id,contacts,photo_400_orig,sex"))
                        .a(new com.vk.sdk.a.e.a_2() {
                            @Override
                            public void a(com.vk.sdk.a.f response) {
                                String responseBody = response.b.toString();
                                if (responseBody != null) {
                                    RetrofitClient.getInstance();
                                    UsersResponse userResponse =
                                            RetrofitClient.getGson().a(responseBody, UsersResponse.class);
                                    if (userResponse != null
                                            && userResponse.users != null && userResponse.users.size() > 0) {
                                        VkUser vkUser = userResponse.users.get(0);
                                        UserProfile profile =
                                                new UserProfile(vkUser, vkAccessToken);

                                        if (TextUtils.isEmpty(profile.email)) {
                                            // We need to show create email dialog
                                            view.showAddDataDialog(profile);
                                        } else {
                                            submitUserData(profile);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void a(com.vk.sdk.a.b_2 error) {}
                        });
            }

            @Override
            public void a(com.vk.sdk.a.b_2 error) {}
        };

        // Init Facebook callback
        callbackManager = new d();
        m loginManager = m.a();
        f loginCallback = new f() {
            @Override
            public void a(Object result) {
                // Logged in
                o loginResult = (o) result;
                com.facebook.a_2 accessToken = loginResult.a;

                i request = i.a(accessToken,
                        (jsonObject, graphResponse) -> handleGraphResponse(jsonObject, graphResponse));
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, email, gender,birthday");
                request.d = parameters;
                request.a();
            }
        };
        // Register the login callback for the login request code
        if (!(callbackManager instanceof d)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        d callbackManagerImpl = (d) callbackManager;
        int requestCode = d.b_2.Login.a();
        m$1 registeredCallback = new m$1(loginManager, loginCallback);
        v.a(registeredCallback, "callback");
        callbackManagerImpl.a.put(requestCode, registeredCallback);
    }

    @Override
    public void stop() {
        eventBus.register(this);
    }

    @Override
    public void signIn(final String emailPhoneNumber, final String password) {
        eventBus.post(100, true);
        Credentials credentials = new Credentials(emailPhoneNumber, password);
        apiManager.api.authorization(credentials)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(
                        response -> handleAuthResponse(emailPhoneNumber, response),
                        throwable -> handleAuthError(throwable));
    }

    private void handleAuthResponse(String emailPhoneNumber, BaseResponse response) throws Exception {
        if (response.success && !response.id.equals("0")) {
            // Set session preference
            PreferenceStore.setProfileId(response);
            PreferenceStore.setProfileName(emailPhoneNumber);
            PreferenceStore.setFcmToken(FirebaseInstanceId.a().e());

            apiManager.updateFcmToken(PreferenceStore.getProfileId(), PreferenceStore.getFcmToken(),
                    Signer.sign(PreferenceStore.getProfileId() + "YOUR_SIGNING_SALT"))
                    .subscribe(
                            response1 -> logLoginResponse(response1));
            view.goToMain();
        } else {
            view.showToast(response.error);
        }
        // Hide loading
        eventBus.post(100, false);
    }

    private static void logLoginResponse(BaseResponse response) throws Exception {
        Logger.log("TOKEN123",
                "LOGIN: send \n" + PreferenceStore.getProfileId() + "\n" + PreferenceStore.getFcmToken()
                        + "baseResponse" + response.error + " - " + response.success + " - " + response.id);
    }

    private void handleAuthError(Throwable throwable) throws Exception {
        view.showToast(throwable.getLocalizedMessage());
        // Hide loading
        eventBus.post(100, false);
    }

    @Override
    public void submitUserData(UserProfile userProfile) {
        eventBus.post(100, true);
        apiManager.api.authorizationSocial(userProfile)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(
                        response -> handleSocialResponse(response),
                        throwable -> handleSocialError(throwable));
    }

    private void handleSocialResponse(BaseResponse response) throws Exception {
        if (response.success && !response.id.equals("0")) {
            // Set session preferences
            PreferenceStore.setProfileId(response);
            PreferenceStore.setFcmToken(FirebaseInstanceId.a().e());

            apiManager.updateFcmToken(PreferenceStore.getProfileId(), PreferenceStore.getFcmToken(),
                    Signer.sign(PreferenceStore.getProfileId() + "YOUR_SIGNING_SALT"))
                    .subscribe(
                            response1 -> ignoreAuthResponse(response1),
                            throwable -> ignoreAuthError(throwable));
            view.goToMain();

        } else {
            view.showToast(response.error);
        }
        // Hide progress
        eventBus.post(100, false);
    }

    private void ignoreAuthResponse(BaseResponse response) throws Exception {
        // Result is not used
    }

    private void ignoreAuthError(Throwable throwable) throws Exception {
        // Error is not used
    }

    private void handleSocialError(Throwable throwable) throws Exception {
        view.showToast(throwable.getLocalizedMessage());
        // Hide progress
        eventBus.post(100, false);
    }

    @Override
    public void recoverPassword(String emailPhoneNumber) {
        // Show loading
        eventBus.post(100, true);
        Credentials credentials = new Credentials(emailPhoneNumber, null);

        apiManager.api.recoveryPassword(
                          credentials.email,
                          credentials.signature,
                       TextUtils.isEmpty(credentials.phoneNumber) ? "0" : credentials.phoneNumber.replace("+","")
                )
                .compose(RxSchedulers.applySchedulers())
                .subscribe(
                        baseResponse -> handleRecoveryResponse(baseResponse),
                        throwable -> handleRecoveryError(throwable));
    }

    private void handleRecoveryResponse(BaseResponse response) throws Exception {
        if (response.success) {
            view.showPasswordRecoverySent();
        } else {
            view.showMessage(response.error);
        }
        eventBus.post(100, false);
    }

    private void handleRecoveryError(Throwable throwable) throws Exception {
        eventBus.post(100, false);
        view.showMessage(throwable.getLocalizedMessage());
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return com.vk.sdk.e.a(requestCode, resultCode, data, vkCallback)
                || callbackManager.a(requestCode, resultCode, data);
    }

    private void handleGraphResponse(JSONObject jsonObject, l graphResponse) {
        RetrofitClient.getInstance();
        FacebookProfile facebookProfile = RetrofitClient.getGson()
                .a(jsonObject.toString(), FacebookProfile.class);
        UserProfile profile = new UserProfile(facebookProfile);

        if (TextUtils.isEmpty(profile.email)) {
            // We need to show create email dialog
            view.showAddDataDialog(profile);
        } else {
            submitUserData(profile);
        }
    }
}
