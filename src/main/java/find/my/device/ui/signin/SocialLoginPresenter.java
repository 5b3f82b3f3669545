/*
 * Drives sign-in for the sign-in view through four routes: email-or-phone with password, VK login,
 * Facebook login, and password recovery. start() must run before handleActivityResult(), because
 * start() builds the VK callback and the Facebook CallbackManager that login results are handed
 * to. Both social routes fetch the user's profile and wrap it in a SocialProfile. If the profile
 * has no email it goes to the view's showAddDataDialog(); otherwise it goes to submitUserData().
 * Password and social sign-in share one success path: store the profile id and FCM token, send a
 * signed token update in the background, then open the main screen. Every request posts event 100
 * with true before sending, and with false once its result or error has been handled.
 */
package find.my.device.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import find.my.device.account.Credentials;
import find.my.device.account.SocialProfile;
import find.my.device.data.BaseResponse;
import find.my.device.data.FacebookProfile;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UsersResponse;
import find.my.device.data.VkUser;
import find.my.device.events.EventBus;
import find.my.device.util.Logger;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RetrofitClient;
import find.my.device.utility_api.RxSchedulers;

import org.json.JSONObject;

public final class SocialLoginPresenter implements SignInContract.SignInPresenter {

    /**
     * Set in the constructor; start() also hands this presenter to it through attach().
     */
    SignInContract.SignInView view;

    private EventBus eventBus;
    private ApiManager apiManager;

    /**
     * Stays null until start() runs; handleActivityResult() passes it to VKSdk, which reports the
     * VK login outcome to it.
     */
    private VKCallback<VKAccessToken> vkCallback;
    /**
     * Created and registered with LoginManager in start(); handleActivityResult() forwards
     * Facebook results into it, so it must exist before any result arrives.
     */
    private CallbackManager callbackManager;

    public SocialLoginPresenter(SignInContract.SignInView view) {
        // Init fields
        this.view = view;

        eventBus = EventBus.getInstance();
        apiManager = ApiManager.getInstance();
    }

    @Override
    public void start() {
        view.attach(this);

        // Init VK callback
        vkCallback = new VKCallback<VKAccessToken>() {
            // On a VK login, the users.get request asks for id, contacts, photo_400_orig and sex,
            // and the token is kept in the closure for the profile.
            @Override
            public void onResult(VKAccessToken vkAccessToken) {
                // Logged in, request the user's profile
                VKApi.users()
                        .get(VKParameters.from("fields", "id,contacts,photo_400_orig,sex"))
                        .executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                // The response JSON is turned back into text and parsed with the
                                // shared Gson into UsersResponse; only the first user is used.
                                String responseBody = response.json.toString();
                                if (responseBody != null) {
                                    RetrofitClient.getInstance();
                                    UsersResponse userResponse =
                                            RetrofitClient.getGson().fromJson(responseBody, UsersResponse.class);
                                    // A missing or empty users list ends the flow: nothing is
                                    // shown and nothing is submitted.
                                    if (userResponse != null
                                            && userResponse.users != null && userResponse.users.size() > 0) {
                                        VkUser vkUser = userResponse.users.get(0);
                                        // The profile combines the VK user's fields with the
                                        // access token from the login.
                                        SocialProfile profile =
                                                new SocialProfile(vkUser, vkAccessToken);

                                        // With no email the profile goes to the view's dialog
                                        // instead of the server; with one it is submitted straight
                                        // away.
                                        if (TextUtils.isEmpty(profile.email)) {
                                            // We need to show create email dialog
                                            view.showAddDataDialog(profile);
                                        } else {
                                            submitUserData(profile);
                                        }
                                    }
                                }
                            }

                            // A failed profile request leaves the view unchanged, with no message.
                            @Override
                            public void onError(VKError error) {}
                        });
            }

            // A failed VK login also leaves the view unchanged.
            @Override
            public void onError(VKError error) {}
        };

        // Init Facebook callback
        callbackManager = CallbackManager.Factory.create();
        // Register the login callback for the login request code
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // The Graph me-request asks for id, name, email, gender and birthday, and its callback
            // hands the JSON to handleGraphResponse().
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Logged in
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        (jsonObject, graphResponse) -> handleGraphResponse(jsonObject, graphResponse));
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, email, gender,birthday");
                request.setParameters(parameters);
                // Runs asynchronously, so onSuccess returns before the profile arrives.
                request.executeAsync();
            }

            // Cancel and error both leave the view as it is.
            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException error) {}
        });
    }

    @Override
    public void stop() {
        // Only unsubscribes from the event bus; the VK and Facebook callbacks stay in place.
        eventBus.unsubscribe(this);
    }

    @Override
    public void signIn(final String emailPhoneNumber, final String password) {
        // This true post is matched by a false post in both handleAuthResponse and
        // handleAuthError.
        eventBus.post(100, true);
        // A single string is wrapped with the password; the email, phoneNumber and signature
        // fields read elsewhere come from Credentials.
        Credentials credentials = new Credentials(emailPhoneNumber, password);
        // The typed email or phone is captured so that it can be stored as the profile name on
        // success.
        apiManager.api.authorization(credentials)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(
                        response -> handleAuthResponse(emailPhoneNumber, response),
                        throwable -> handleAuthError(throwable));
    }

    /**
     * Success needs both the success flag and an id other than "0". A response with success but id
     * "0" takes the failure branch and shows response.error.
     */
    private void handleAuthResponse(String emailPhoneNumber, BaseResponse response) throws Exception {
        if (response.success && !response.id.equals("0")) {
            // Set session preference
            PreferenceStore.setProfileId(response);
            // Only the password route stores the typed identifier as the profile name;
            // handleSocialResponse does not set it.
            PreferenceStore.setProfileName(emailPhoneNumber);
            // The token is read from FirebaseInstanceId and stored first, then read back from
            // PreferenceStore for the update call.
            PreferenceStore.setFcmToken(FirebaseInstanceId.getInstance().getToken());

            // The update is signed over the profile id plus a fixed suffix and is subscribed
            // without applySchedulers(). Only its outcome is logged, and goToMain() does not wait
            // for it.
            apiManager.updateFcmToken(PreferenceStore.getProfileId(), PreferenceStore.getFcmToken(),
                    Signer.sign(PreferenceStore.getProfileId() + "YOUR_SIGNING_SALT"))
                    .subscribe(
                            response1 -> logLoginResponse(response1),
                            throwable -> ignoreAuthError(throwable));
            view.goToMain();
        } else {
            view.showToast(response.error);
        }
        // Hide loading
        eventBus.post(100, false);
    }

    /**
     * Logs the stored id, the stored token and the update response fields under a fixed tag.
     */
    private static void logLoginResponse(BaseResponse response) throws Exception {
        Logger.log("TOKEN123",
                "LOGIN: send \n" + PreferenceStore.getProfileId() + "\n" + PreferenceStore.getFcmToken()
                        + "baseResponse" + response.error + " - " + response.success + " - " + response.id);
    }

    /**
     * Shows the throwable's localized message, which can be null, then posts the matching false
     * event.
     */
    private void handleAuthError(Throwable throwable) throws Exception {
        view.showToast(throwable.getLocalizedMessage());
        // Hide loading
        eventBus.post(100, false);
    }

    /**
     * Public entry point, and also the target of both social flows once the profile has an email.
     */
    @Override
    public void submitUserData(SocialProfile userProfile) {
        eventBus.post(100, true);
        apiManager.api.authorizationSocial(userProfile)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(
                        response -> handleSocialResponse(response),
                        throwable -> handleSocialError(throwable));
    }

    private void handleSocialResponse(BaseResponse response) throws Exception {
        // Uses the same success rule as the password route: the flag must be set and the id must
        // not be "0".
        if (response.success && !response.id.equals("0")) {
            // Set session preferences
            PreferenceStore.setProfileId(response);
            PreferenceStore.setFcmToken(FirebaseInstanceId.getInstance().getToken());

            // Sends the same signed token update as the password route, but discards the response
            // instead of logging it.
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

    /**
     * Giving a no-op error consumer keeps a failed token update from reaching RxJava's default
     * handler for unhandled errors.
     */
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
        // The password is null because recovery only sends the identifier and the signature.
        Credentials credentials = new Credentials(emailPhoneNumber, null);

        // With no phone number the API receives "0"; otherwise it receives the phone without '+',
        // so "+15551234567" becomes "15551234567".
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

    /**
     * Unlike sign-in, only the success flag is checked here; the id is not.
     */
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
        // VK sees the result first, and the Facebook manager sees it only if VK did not handle it.
        // The return value tells the caller whether either one consumed it.
        return VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback)
                || callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses the Graph JSON through Gson into a FacebookProfile, then applies the same email check
     * as the VK flow.
     */
    private void handleGraphResponse(JSONObject jsonObject, GraphResponse graphResponse) {
        RetrofitClient.getInstance();
        FacebookProfile facebookProfile = RetrofitClient.getGson()
                .fromJson(jsonObject.toString(), FacebookProfile.class);
        SocialProfile profile = new SocialProfile(facebookProfile);

        if (TextUtils.isEmpty(profile.email)) {
            // We need to show create email dialog
            view.showAddDataDialog(profile);
        } else {
            submitUserData(profile);
        }
    }
}
