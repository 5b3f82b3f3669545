/*
 * Drives the profile map screen for one selected user. It takes a profile from the event bus,
 * refreshes it from the server, and runs the user's actions: location requests, live tracking,
 * history, blocking and friendship changes. Each action reads the current profile field, signs its
 * request with Signer and a fixed salt, calls ApiManager, and reports back through the MapView and
 * bus events. Several flows post event 100 with true before a request and with false once it
 * settles. start attaches the view and registers the bus handlers, and stop removes them.
 */
package find.my.device.ui.user;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import find.my.device.data.BaseResponse;
import find.my.device.data.ChatSummary;
import find.my.device.data.FriendPassRequest;
import find.my.device.data.PreferenceStore;
import find.my.device.data.PurchaseRequest;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ProfilePresenter implements MapContract.MapPresenter {
    private MapContract.MapView view;
    /**
     * Current subject of every action. It is replaced by each delivery on event 210 and by each
     * successful server fetch, and it is null until the first delivery.
     */
    private UserProfile profile;
    private EventBus eventBus;
    private ApiManager apiClient;
    /**
     * Cleared when a location push is sent and set by event 405. The check that runs 15 s after a
     * push reads it to tell whether fresh data arrived in time.
     */
    private volatile boolean loaded = false;
    /**
     * True while live tracking runs. While it is set, fetched profiles update the map marker
     * instead of the profile view, and stop ends tracking on the view.
     */
    private volatile boolean liveUpdating = false;

    public ProfilePresenter(MapContract.MapView view) {
        this.view = view;
        this.eventBus = EventBus.getInstance();
        this.apiClient = ApiManager.getInstance();
    }

    @Override
    public final void start() {
        this.view.attach(this);
        // Subscriptions are keyed by this presenter, so stop can drop all three with one
        // unsubscribe call.
        eventBus.subscribe(210, this, data -> this.onProfileLoaded((UserProfile) data));
        eventBus.subscribe(405, this, data -> this.onReload(data));
        eventBus.subscribe(408, this, this::onRefreshClicked);
    }

    /**
     * A profile posted on event 210 becomes the current one and is refreshed at once through
     * loadProfile.
     */
    private void onProfileLoaded(UserProfile profile) throws Exception {
        this.profile = profile;
        this.loadProfile();
    }

    @Override
    public final void stop() {
        if (this.liveUpdating) {
            this.view.stopLiveTracking();
        }

        this.eventBus.unsubscribe(this);
    }

    @Override
    public final void loadProfile() {
        this.eventBus.post(100, true);
        this.view.setSheetExpanded(false);

        // With no profile or id there is nothing to fetch, so event 199 is posted instead.
        if (this.profile == null || this.profile.id == null) {
            this.eventBus.post(199, null);
            return;
        }

        // Ids equal to "10" or containing "D" are shown as they are. Any other id, say "42", is
        // fetched again and delivered to onUserInfoLoaded, and onLoadComplete then clears event
        // 100.
        if (!this.profile.id.equals("10") && !this.profile.id.contains("D")) {
            String id = PreferenceStore.getProfileId();
            String sign = Signer.sign(id + "<SIGN_SALT>");
            this.apiClient.getUserInfo(id, sign, this.profile.id)
                    .subscribe(this::onUserInfoLoaded, this::onLoadError, this::onLoadComplete);
        } else {
            this.view.showProfile(this.profile);
            this.eventBus.post(100, false);
        }
    }

    /**
     * Replaces the current profile with the server copy. During live tracking the result only
     * updates the map marker and does not reopen the profile view.
     */
    private void onUserInfoLoaded(UserProfile result) throws Exception {
        this.profile = result;

        if (this.liveUpdating) {
            this.view.addMarker(this.profile);
        } else {
            this.view.showProfile(profile);
        }
    }

    /**
     * On failure event 199 is posted and the view shows the error's localized message.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        this.eventBus.post(199, null);
        this.view.showLoadError(throwable.getLocalizedMessage());
    }

    private void onLoadComplete() throws Exception {
        this.eventBus.post(100, false);
    }

    @Override
    public final void requestLocationUpdate() {
        if (this.profile == null || this.profile.id == null) return;

        // For id "10" no request is sent. The view shows the phone message when a phone number
        // exists, otherwise the email message, and nothing when both are empty.
        if (this.profile.id.equals("10")) {
            if (this.profile.phoneNumber != null && !this.profile.phoneNumber.isEmpty()) {
                this.view.showPhoneUpdateUnavailable();
            } else if (this.profile.email != null && !this.profile.email.isEmpty()) {
                this.view.showEmailUpdateUnavailable();
            }
        } else {
            this.eventBus.post(100, true);
            // Cleared before the push so onDelayedRefresh can tell whether event 405 arrived after
            // this request.
            this.loaded = false;
            String id = PreferenceStore.getProfileId();
            String userId = this.profile.id;
            // Unlike loadProfile, this signature covers the target user's id rather than the
            // caller's.
            String sign = Signer.sign(userId + "<SIGN_SALT>");

            // Only friends can be asked for their location. Anyone else gets the not-friend
            // message, and event 100 is cleared at once.
            if (this.profile.isFriend()) {
                this.apiClient.getLocationByPush(userId, id, sign)
                        .subscribe(this::onLocationRequestSent, this::onLocationRequestError);
            } else {
                this.view.showNotFriend();
                this.view.setLocationUpdateSent(false);
                this.eventBus.post(100, false);
            }
        }
    }

    private void onLocationRequestSent(BaseResponse response) throws Exception {
        // An accepted push schedules a check 15000 ms later on a Handler tied to the current
        // thread's looper. A false success flag instead marks the request as unsent and clears
        // event 100.
        if (response.success) {
            this.view.setLocationUpdateSent(true);
            new Handler().postDelayed(() -> onDelayedRefresh(), 15000);
        } else {
            this.view.setLocationUpdateSent(false);
            this.eventBus.post(100, false);
        }
    }

    /**
     * If no event 405 has set loaded within the 15 s, this clears event 100, shows the location
     * error and redraws the marker from the last known profile.
     */
    private void onDelayedRefresh() {
        if (!loaded) {
            this.eventBus.post(100, false);
            this.view.showLocationUpdateError();
            this.view.showProfileMarker(this.profile);
        }
    }

    private void onLocationRequestError(Throwable throwable) throws Exception {
        this.view.setLocationUpdateSent(false);
        this.eventBus.post(100, false);
    }

    @Override
    public final void openRoute() {
        // Only when both coordinates are exactly 0.0 does the profile count as having no position.
        // A pair such as (0.0, 12.5) still opens directions.
        if (this.profile.coordX.doubleValue() == 0.0 && this.profile.coordY.doubleValue() == 0.0) {
            this.view.showRouteError();
        } else {
            this.view.openDirections(this.profile.coordX.doubleValue(), this.profile.coordY.doubleValue());
        }
    }

    @Override
    public final void openChat() {
        // Hands the profile's id and display name to listeners on event 206; nothing is sent to
        // the server here.
        ChatSummary chatSummary = new ChatSummary();
        chatSummary.userId = this.profile.id;
        chatSummary.username = this.profile.getName();
        this.eventBus.post(206, chatSummary);
    }

    @Override
    public final void openPlaces() {
        // The whole profile is posted on event 220, but only once one has been loaded.
        if (this.profile != null) {
            this.eventBus.post(220, this.profile);
        }
    }

    @Override
    public final void toggleBlock() {
        String id = PreferenceStore.getProfileId();
        String userid = this.profile.id;
        // This signature covers both the caller's id and the target id, unlike the other requests
        // in this class.
        String sign = Signer.sign(id + userid + "<SIGN_SALT>");

        // The current block state picks the endpoint. Both endpoints take the same JSON body, and
        // either success reloads the profile so the new state is shown.
        if (this.profile.isBlocked()) {
            JsonObject body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("userid", userid);
            body.addProperty("sign", sign);
            this.apiClient.api.unblockUser(body)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(this::onUnblocked, ProfilePresenter::ignoreError);
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("userid", userid);
            body.addProperty("sign", sign);
            this.apiClient.api.blockUser(body)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(this::onBlocked, ProfilePresenter::ignoreError);
        }
    }

    private void onUnblocked(BaseResponse response) throws Exception {
        this.loadProfile();
    }

    private void onBlocked(BaseResponse response) throws Exception {
        this.loadProfile();
    }

    @Override
    public final void confirmAddOrDelete() {
        // Asks the view to confirm the opposite of the current friendship, naming the user in the
        // prompt.
        if (this.profile.isFriend()) {
            this.view.confirmDeleteFriend(this.profile.getName());
        } else {
            this.view.confirmAddFriend(this.profile.getName());
        }
    }

    @Override
    public final void addFriend() {
        String id = PreferenceStore.getProfileId();
        String userId = this.profile.id;
        String sign = Signer.sign(id + "<SIGN_SALT>");
        // The profile's pass is sent only when the target id is "10"; for any other id that field
        // is null.
        this.apiClient.api.addFriend(new FriendPassRequest(id, userId, sign, userId.equals("10") ? this.profile.pass : null))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::onFriendAdded, ProfilePresenter::ignoreError);
    }

    private void onFriendAdded(BaseResponse response) throws Exception {
        this.view.showFriendAdded();
        this.loadProfile();
    }

    @Override
    public final void removeFriend() {
        String id = PreferenceStore.getProfileId();
        String sign = Signer.sign(id + "<SIGN_SALT>");
        // Same rule as addFriend: pass goes along only for id "10", and the signature covers just
        // the caller's id.
        this.apiClient.removeFriend(id, this.profile.id, sign, this.profile.id.equals("10") ? this.profile.pass : null)
                .subscribe(this::onFriendRemoved, ProfilePresenter::ignoreError);
    }

    private void onFriendRemoved(BaseResponse response) throws Exception {
        this.view.showFriendDeleted();
        this.loadProfile();
    }

    @Override
    public final void loadHistory() {
        this.eventBus.post(100, true);
        String uid = PreferenceStore.getProfileId();
        String pid = this.profile.id;
        // Signed with the viewed profile's id, while uid identifies the caller. Non-friends get
        // the not-friend message and no request is made.
        String sign = Signer.sign(pid + "<SIGN_SALT>");

        if (this.profile.isFriend()) {
            this.apiClient.api.getUserHistoryNew(pid, sign, uid)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHistoryLoaded, this::onHistoryError, this::onHistoryComplete);
        } else {
            this.view.showNotFriend();
            this.eventBus.post(100, false);
        }
    }

    private void onHistoryLoaded(List<UserProfile> entries) throws Exception {
        // The first entry's name acts as a marker: "0" shows the purchase lock, "5" asks to start
        // history for this user, and any other name shows the full list. An empty list shows the
        // empty state.
        if (entries.size() > 0) {
            if (entries.get(0).getName().equals("0")) {
                this.view.showPurchaseLock();
            } else if (entries.get(0).getName().equals("5")) {
                this.view.confirmStartHistory(this.profile.getName());
            } else {
                this.view.showHistory(entries);
            }
        } else {
            this.view.showHistoryEmpty();
        }
    }

    /**
     * startHistory also reaches this handler through doOnError, so both flows show the error text
     * and clear event 100.
     */
    private void onHistoryError(Throwable throwable) throws Exception {
        this.view.showMessage(throwable.getLocalizedMessage());
        this.eventBus.post(100, false);
    }

    private void onHistoryComplete() throws Exception {
        this.eventBus.post(100, false);
    }

    @Override
    public final void startHistory() {
        this.eventBus.post(100, true);
        String uid = PreferenceStore.getProfileId();
        String pid = this.profile.id;
        String sign = Signer.sign(uid + "<SIGN_SALT>");
        // Requests a history under a fixed product id marked "FREE". Errors go to onHistoryError
        // through doOnError, and ignoreError then consumes them at subscribe.
        this.apiClient.api.newHistory(new PurchaseRequest(uid, pid, sign, "com.unwite.onthemap.history.month", "FREE"))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onHistoryError)
                .subscribe(this::onHistoryCreated, ProfilePresenter::ignoreError, this::onPurchaseComplete);
    }

    /**
     * A successful creation fetches the history again, and the result passes through
     * onHistoryLoaded.
     */
    private void onHistoryCreated(BaseResponse response) throws Exception {
        if (response.success) {
            this.loadHistory();
        }
    }

    private void onPurchaseComplete() throws Exception {
        this.eventBus.post(100, false);
    }

    @Override
    public final void onHistoryClosed() {
        // After the history view closes, the profile's marker is put back on the map.
        if (this.profile != null) {
            this.view.showProfileMarker(this.profile);
        }
    }

    /**
     * Event 405 marks fresh data as arrived, which keeps a pending onDelayedRefresh from reporting
     * an error. It then reloads the profile.
     */
    private void onReload(Object data) throws Exception {
        this.loaded = true;
        this.loadProfile();
    }

    /**
     * Event 408 is only forwarded to the view; the presenter makes no request here.
     */
    private void onRefreshClicked(Object data) throws Exception {
        this.view.onRefreshRequested();
    }

    @Override
    public final void setTracking(boolean enable) {
        this.eventBus.post(100, true);

        // Turning tracking on first checks premium status on the server. Turning it off is local
        // only.
        if (enable) {
            String id = PreferenceStore.getProfileId();
            String sign = Signer.sign(id + "<SIGN_SALT>");
            this.apiClient.api.checkPremium(id, sign)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(this::onPremiumLoaded, this::onPremiumError);
        } else {
            this.liveUpdating = false;
            this.view.stopLiveTracking();
            this.eventBus.post(100, false);
        }
    }

    private void onPremiumLoaded(BaseResponse response) throws Exception {
        // Tracking starts only on a response id of "3", and only for a loaded friend whose id is
        // not "10". Any other non-empty id shows the purchase lock, and an empty id just clears
        // event 100.
        if (!TextUtils.isEmpty(response.id)) {
            if (response.id.equals("3")) {
                if (this.profile != null && this.profile.id != null && !this.profile.id.equals("10")) {
                    if (this.profile.isFriend()) {
                        this.liveUpdating = true;
                        this.view.startLiveTracking();
                        // Event 100 is set to true again for the startLiveUpdating request that
                        // follows.
                        this.eventBus.post(100, true);
                        String id = PreferenceStore.getProfileId();
                        String userId = this.profile.id;
                        // As with location requests, the signature covers the tracked user's id.
                        String sign = Signer.sign(userId + "<SIGN_SALT>");
                        this.apiClient.api.startLiveUpdating(userId, id, sign)
                                .compose(RxSchedulers.applySchedulers())
                                .subscribe(this::onLiveUpdate, this::onLiveError);
                    } else {
                        this.view.showNotFriend();
                        this.eventBus.post(100, false);
                    }
                } else {
                    this.eventBus.post(100, false);
                }
            } else {
                this.eventBus.post(100, false);
                this.view.showPurchaseLock();
            }
        } else {
            this.eventBus.post(100, false);
        }
    }

    private void onPremiumError(Throwable throwable) throws Exception {
        this.eventBus.post(100, false);
    }

    @Override
    public final boolean isLiveTracking() {
        return this.liveUpdating;
    }

    private void onLiveUpdate(BaseResponse response) throws Exception {
        // A refused start resets the live state, so stop and fetched profiles go back to normal
        // handling.
        if (!response.success) {
            this.liveUpdating = false;
            this.view.stopLiveTracking();
            this.eventBus.post(100, false);
        }
    }

    private void onLiveError(Throwable throwable) throws Exception {
        this.view.stopLiveTracking();
        this.eventBus.post(100, false);
    }

    /**
     * Error consumer for requests whose failures are dropped. Giving subscribe an error handler
     * keeps RxJava from sending the failure to its global error handler.
     */
    private static void ignoreError(Throwable t) throws Exception {}
}
