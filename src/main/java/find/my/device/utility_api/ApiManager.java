/*
 * Wraps the Retrofit interface from RetrofitClient in calls the UI layer can subscribe to
 * directly. The request methods fill in parameters, forward to the matching ApiService endpoint
 * and return an Observable that runs on the IO scheduler and delivers on the Android main thread.
 * A single lazily created instance holds the shared ApiService in the public api field. Some
 * methods add their own rules on the way: signing the target of a code request, defaulting blank
 * contact fields, and turning a profile without an id, or a list without valid items, into an
 * error.
 */
package find.my.device.utility_api;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import find.my.device.App;
import find.my.device.account.UserInfo;
import find.my.device.data.BaseResponse;
import find.my.device.data.ChatSummary;
import find.my.device.data.FriendPassRequest;
import find.my.device.data.UserProfile;
import find.my.device.util.Signer;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.RequestBody;

public class ApiManager {

    private static final String TAG = ApiManager.class.getCanonicalName();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ApiManager instance = null;

    /**
     * Shared with RetrofitClient: it is taken from that singleton's api field, so both call the
     * same Retrofit proxy.
     */
    public ApiService api;

    protected ApiManager() {
        RetrofitClient retrofitClient = RetrofitClient.getInstance();
        // RetrofitClient's private constructor already calls createApi, so the fallback only runs
        // if its api field is null. createApi also stores its result back into that field.
        api = retrofitClient.api != null ? retrofitClient.api : retrofitClient.createApi();
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /**
     * Reads the whole file into memory and posts it as a raw body. A failure to open or read the
     * file is returned as Observable.error with no network call, so subscribers see it in onError
     * just like a server failure.
     */
    public final Observable<String> uploadFile(File file) {
        byte[] bytes = new byte[0];
        try (InputStream inputStream = new FileInputStream(file)) {
            // The buffer length comes from available(). The loop below fills it in pieces because
            // a single read may return fewer bytes than were asked for.
            bytes = new byte[inputStream.available()];
            // Read until the buffer is full or the stream ends
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = inputStream.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(e);
        }
        // A null media type means the body carries no content type of its own.
        final RequestBody body = RequestBody.create(null, bytes);
        return api.uploadFile(body).compose(RxSchedulers.<String>applySchedulers());
    }

    /**
     * The signature covers the email followed by a fixed suffix. A blank sign or email is left out
     * of the JSON rather than sent empty, while the numeric code is always added under the text
     * key.
     */
    public final Observable<BaseResponse> requestEmailCode(String email, int code) {
        JsonObject emailParameters = new JsonObject();
        String sign = Signer.sign(email + "SIGN_SALT_PLACEHOLDER");
        if (!TextUtils.isEmpty(sign))
            emailParameters.addProperty("sign", sign);
        if (!TextUtils.isEmpty(email))
            emailParameters.addProperty("Email", email);
        emailParameters.addProperty("text", code);

        return api.sendEmailCode(emailParameters).compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    /**
     * Same shape as requestEmailCode, with the phone number under destination_address and the code
     * under message.
     */
    public final Observable<BaseResponse> requestSmsCode(String phoneNumber, int code) {
        JsonObject smsParameters = new JsonObject();
        String sign = Signer.sign(phoneNumber + "SIGN_SALT_PLACEHOLDER");
        if (!TextUtils.isEmpty(sign))
            smsParameters.addProperty("sign", sign);
        if (!TextUtils.isEmpty(phoneNumber))
            smsParameters.addProperty("destination_address", phoneNumber);
        smsParameters.addProperty("message", code);
        return api.sendSMSCode(smsParameters).compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<BaseResponse> updateUser(UserInfo userInfo) {
        // Mutates the caller's object before sending. The Gson from getGson does not serialize
        // nulls, so the visibility flag is not part of this request.
        userInfo.visibilityFlag = null;
        return api.updateUser(userInfo).compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<UserProfile> getUserInfo(String myId, String mySign, String userId) {
        // A fixed version string and App.country are sent as extras with every profile request.
        return api.getUserInfoNew(myId, mySign, userId, "Twin1.0.2", App.country)
                .compose(RxSchedulers.<UserProfile>applySchedulers())
                .map(profile -> checkUserInfo(profile));
    }

    /**
     * A profile with a null id counts as a failed lookup. The exception thrown inside map reaches
     * subscribers as onError with the message Unknown error.
     */
    private static UserProfile checkUserInfo(UserProfile profile) throws Exception {
        if (profile.id == null) {
            throw new RuntimeException("Unknown error");
        } else {
            return profile;
        }
    }

    public final Observable<BaseResponse> sendCoordinates(String id, String lat, String lng, String timestamp, String sign, String battery) {
        // The app query parameter is always the fixed value "3". All other values are passed
        // through unchanged.
        return api.sendCoordinatesAndroid(id, lat, lng, timestamp, "3", sign, battery)
                .compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<List<UserProfile>> getFriends(String userId, String sign) {
        return api.getFriends(userId, sign, "Twin1.0.2")
                .compose(RxSchedulers.<UserProfile>applyValidItemsFilter());
    }

    public final Observable<BaseResponse> removeFriend(String id, String friendId, String sign, String friendPassword) {
        return api.delFriend(new FriendPassRequest(id, friendId, sign, friendPassword))
                .compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<BaseResponse> followPlace(String userId, String sign, String eventId) {
        return api.followPlace(userId, sign, eventId)
                .compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<BaseResponse> getUserLocationByName(String userId, String friendName, String recipientPassword, String requestSign, String friendEmail, String friendPhone) {
        // Blank contact fields are replaced with the fixed values "noemail" and "0", so the query
        // always carries both parameters. For example, a null phone is sent as phNumber=0.
        String email = TextUtils.isEmpty(friendEmail) ? "noemail" : friendEmail;
        String phoneNumber = TextUtils.isEmpty(friendPhone) ? "0" : friendPhone;
        return api.getUserLocationByName(userId, friendName, recipientPassword, requestSign, email, phoneNumber)
                .compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<List<ChatSummary>> getUserDialogs(String userId, String sign) {
        return api.getUserDialogs(userId, sign)
                .compose(RxSchedulers.<List<ChatSummary>>applySchedulers());
    }

    public final Observable<BaseResponse> getLocationByPush(String userId, String myId, String mySign) {
        return api.getLocationByPush(userId, myId, mySign)
                .compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<BaseResponse> updateFcmToken(String id, String token, String sign) {
        return api.updateFCMToken(id, token, sign, "Twin1.0.2")
                .compose(RxSchedulers.<BaseResponse>applySchedulers());
    }

    public final Observable<BaseResponse> getNewMessageCount(String userId, String sign) {
        // Applies the same IO-then-main-thread scheduling as applySchedulers, written out inline.
        return api.getNewMessageCount(userId, sign)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

}
