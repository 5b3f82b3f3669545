/*
 * Declares the server endpoints as a Retrofit interface. RetrofitClient.createApi turns it into a
 * proxy whose methods each describe one HTTP request against the configured base URL and return an
 * RxJava Observable of the Gson-decoded response. GET methods carry their arguments as @Query
 * parameters. POST methods send a model object or a JsonObject as the body through the Gson
 * converter, which writes only @Expose fields of model classes. The per-method form-urlencoded
 * Content-Type is the same value the client interceptor sets on every request.
 */
package find.my.device.utility_api;

import com.google.gson.JsonObject;

import find.my.device.account.Credentials;
import find.my.device.account.GroupEntry;
import find.my.device.account.SocialProfile;
import find.my.device.account.UserInfo;
import find.my.device.data.BaseResponse;
import find.my.device.data.ChatMessage;
import find.my.device.data.ChatRecord;
import find.my.device.data.ChatSummary;
import find.my.device.data.ContactsUploadRequest;
import find.my.device.data.FriendPassRequest;
import find.my.device.data.LocatedUser;
import find.my.device.data.PurchaseRequest;
import find.my.device.data.ContactRequest;
import find.my.device.data.UserProfile;
import find.my.device.data.place.Event;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Server API.
 */

public interface ApiService {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("auth")
    Observable<BaseResponse> authorization(@Body Credentials credentials);

    @POST("NewUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> registration(@Body Credentials credentials);

    /**
     * Latitude goes out as x and longitude as y. Every value is a String, so the caller decides
     * how coordinates, timestamp and battery are formatted.
     */
    @GET("setcoordandroid")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> sendCoordinatesAndroid(@Query("id") String userId, @Query("x") String latitude, @Query("y") String longitude, @Query("timestamp") String timestamp, @Query("app") String app, @Query("sign") String sign, @Query("battery") String battery);

    /**
     * The four bounds describe a rectangle: xmin and xmax hold latitudes, ymin and ymax hold
     * longitudes, following the same x/y mapping as the coordinate calls.
     */
    @GET("getNearPlaces")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<Event>> getNearPlaces(@Query("id") String userId, @Query("sign") String sign, @Query("xmin") String minLatitude, @Query("ymin") String minLongitude, @Query("xmax") String maxLatitude, @Query("ymax") String maxLongitude);

    /**
     * The caller is named userId here, while most other GET endpoints name it id.
     */
    @GET("getUserEvent")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<LocatedUser>> getUserEvents(@Query("userId") String userId, @Query("sign") String userSign);

    /**
     * Sends a full Event as the body. newPlace further down posts the same type to a different
     * path.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("updPlace")
    Observable<BaseResponse> updatePlace(@Body Event event);

    @GET("delEvent")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> deleteEvent(@Query("eventId") String eventId, @Query("sign") String userSign);

    @GET("getUserPlaces")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<Event>> getUserPlaces(@Query("userId") String userId, @Query("sign") String userSign);

    @GET("getMyPlaces")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<Event>> getMyPlaces(@Query("userId") String userId, @Query("sign") String userSign);

    /**
     * followPlace and unfollowPlace take the same parameters and differ only in path. ApiManager
     * wraps only followPlace.
     */
    @GET("followPlace")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> followPlace(@Query("userId") String userId, @Query("sign") String sign, @Query("eventId") String eventId);

    @GET("unfollowPlace")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> unfollowPlace(@Query("userId") String userId, @Query("sign") String sign, @Query("eventId") String eventId);

    /**
     * Same parameters as sendCoordinatesAndroid on a different path. ApiManager calls the Android
     * variant.
     */
    @GET("setcoord")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> sendCoordinates(@Query("id") String userId, @Query("x") String latitude, @Query("y") String longitude, @Query("timestamp") String timestamp, @Query("app") String app, @Query("sign") String sign, @Query("battery") String battery);

    /**
     * ApiManager.getFriends passes a fixed version string and filters out profiles without an id.
     */
    @GET("getContUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<UserProfile>> getFriends(@Query("id") String userId, @Query("sign") String sign, @Query("version") String version);

    @GET("getContMapUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<UserProfile>> getNearFriends(@Query("id") String userId, @Query("sign") String sign);

    /**
     * Both premium calls return a UserProfile rather than a BaseResponse.
     */
    @GET("setPremium")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> setPremium(@Query("id") String userId, @Query("status") String status, @Query("sign") String userSign);

    @GET("checkPremium")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> checkPremium(@Query("id") String userId, @Query("sign") String userSign);

    /**
     * Takes no parameters, so the request carries no user id or signature.
     */
    @GET("getAndroidStatus")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> getAndroidStatus();

    /**
     * The old and new history endpoints differ in the query name for the friend: id here, userid
     * in getUserHistoryNew.
     */
    @GET("getUserHistory")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<UserProfile>> getUserHistory(@Query("id") String friendId, @Query("sign") String friendSign, @Query("ownerid") String userId);

    @GET("getUserHistoryNew")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<UserProfile>> getUserHistoryNew(@Query("userid") String friendId, @Query("sign") String friendSign, @Query("ownerid") String userId);

    /**
     * page is sent as a string. id1 is the caller and id2 the other side, the same naming
     * delUserMessage uses.
     */
    @GET("getUserMessage")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<ChatRecord>> getChatMessages(@Query("id1") String myId, @Query("id2") String friendId, @Query("page") String page, @Query("sign") String userSign);

    @POST("newHistory")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> newHistory(@Body PurchaseRequest request);

    /**
     * ApiManager.getUserLocationByName never leaves email or phNumber blank; it substitutes
     * "noemail" and "0".
     */
    @GET("userLocationbyName")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> getUserLocationByName(@Query("id") String id, @Query("name") String name, @Query("secretKey") String secretKey, @Query("sign") String sign, @Query("email") String email, @Query("phNumber") String phNumber);

    @GET("getuseralert")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<ChatMessage> getUserAlert(@Query("id") String userId, @Query("sign") String userSign, @Query("view") String friendId);

    @GET("setold")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> setOldMessage(@Query("id") String userId, @Query("sign") String userSign);

    @GET("updToken")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> updateFCMToken(@Query("id") String id, @Query("token") String token, @Query("sign") String sign, @Query("version") String version);

    @POST("sendCode")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> sendEmailCode(@Body JsonObject request);

    @GET("getuser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> getUserInfo(@Query("id") String id, @Query("sign") String sign, @Query("version") String version);

    /**
     * Adds userid for the profile being viewed, plus lang. ApiManager sends App.country as lang
     * and rejects a result without an id.
     */
    @GET("getusernew")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> getUserInfoNew(@Query("id") String id, @Query("sign") String sign, @Query("userid") String profileId, @Query("version") String version, @Query("lang") String lang);

    @POST("UpdUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> updateUser(@Body UserInfo user);

    @POST("NewMessage")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> sendMessage(@Body JsonObject sendMessage);

    /**
     * Returns a plain list. ApiManager applies only scheduling here, not the id filter used for
     * friends.
     */
    @GET("getDialogs")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<ChatSummary>> getUserDialogs(@Query("userId") String userTwinId, @Query("sign") String userSign);

    /**
     * ApiManager passes the viewed user as id and the caller's own id as ownerid.
     */
    @GET("getLocationbyPush")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> getLocationByPush(@Query("id") String id, @Query("ownerid") String ownerid, @Query("sign") String sign);

    @GET("delUserMessage")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> deleteUserDialog(@Query("id1") String id1, @Query("id2") String id2, @Query("sign") String sign);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("syncCont")
    Observable<List<UserProfile>> syncContacts(@Body ContactsUploadRequest request);

    /**
     * Sends a raw RequestBody. ApiManager.uploadFile fills it with the whole file and no media
     * type, and the response is decoded as a String.
     */
    @POST("upload")
    Observable<String> uploadFile(@Body RequestBody file);

    /**
     * Multipart upload. The caller builds the MultipartBody.Part, including its part name and file
     * content.
     */
    @Multipart
    @POST("uploadImage")
    Observable<String> uploadImage(@Part MultipartBody.Part file);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("newEvent")
    Observable<BaseResponse> addEvent(@Body LocatedUser event);

    /**
     * addFriend and delFriend post the same FriendPassRequest. ApiManager.removeFriend builds it
     * from the id, friend id, sign and password.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("newContact")
    Observable<BaseResponse> addFriend(@Body FriendPassRequest request);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("delContact")
    Observable<BaseResponse> delFriend(@Body FriendPassRequest request);

    @GET("passRecovery")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> recoveryPassword(@Query("email") String email, @Query("sign") String sign, @Query("phNum") String phNum);

    @GET("remove")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> removeAccount(@Query("id") String id, @Query("sign") String sign);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("search")
    Observable<List<UserProfile>> searchUser(@Body ContactRequest request);

    /**
     * As with sendEmailCode, the JsonObject is sent as it is. ApiManager.requestSmsCode fills
     * destination_address, message and sign.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("sendsmscode")
    Observable<BaseResponse> sendSMSCode(@Body JsonObject request);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("updateUserVis")
    Observable<BaseResponse> updateUserVisibility(@Body GroupEntry request);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("newPlace")
    Observable<BaseResponse> newPlace(@Body Event event);

    /**
     * The query name is lowercase userid. ApiManager.getNewMessageCount calls this with the
     * scheduling written inline.
     */
    @GET("getnewmessage")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> getNewMessageCount(@Query("userid") String userid, @Query("sign") String sign);

    /**
     * Same bounding-box parameters as getNearPlaces and getNearEvent; each of the three returns a
     * different item type.
     */
    @GET("getNearUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<UserProfile>> getNearUsers(@Query("id") String userId, @Query("sign") String sign, @Query("xmin") String minLatitude, @Query("ymin") String minLongitude, @Query("xmax") String maxLatitude, @Query("ymax") String maxLongitude);

    @GET("getNearEvent")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<List<LocatedUser>> getNearEvent(@Query("id") String userId, @Query("sign") String sign, @Query("xmin") String minLatitude, @Query("ymin") String minLongitude, @Query("xmax") String maxLatitude, @Query("ymax") String maxLongitude);

    /**
     * Takes the same id, ownerid and sign trio as getLocationByPush.
     */
    @GET("startLiveUpdating")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<BaseResponse> startLiveUpdating(@Query("id") String userId, @Query("ownerid") String ownerid, @Query("sign") String sign);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("socauth")
    Observable<BaseResponse> authorizationSocial(@Body SocialProfile profile);

    @GET("setAndroidPremium")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> setAndroidPremium(@Query("id") String userId, @Query("purchaseToken") String purchaseToken, @Query("packageName") String packageName, @Query("subscriptionId") String subscriptionId, @Query("sign") String sign);

    /**
     * Adds a status parameter to the same purchase fields as setAndroidPremium.
     */
    @GET("setAndroidPremiumNew")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<UserProfile> setAndroidPremiumNew(@Query("id") String userId, @Query("purchaseToken") String purchaseToken, @Query("packageName") String packageName, @Query("subscriptionId") String subscriptionId, @Query("sign") String sign, @Query("status") String status);

    /**
     * block and unblock both take a free-form JsonObject whose keys are set by the caller.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("block")
    Observable<BaseResponse> blockUser(@Body JsonObject blockUser);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("unblock")
    Observable<BaseResponse> unblockUser(@Body JsonObject blockUser);
}
