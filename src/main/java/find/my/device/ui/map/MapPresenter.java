/*
 * Runs the map screen's logic: it fetches data through ApiManager, listens to the app EventBus and
 * tells the MapContract.MapView what to draw. start() rebinds the view, subscribes four event
 * handlers, loads the user's alert and asks the view to start locating; the view calls loadFriends
 * once location permission is held. stop() unsubscribes the handlers registered for this
 * presenter. Each request signs a key built from a profile id or fixed strings plus a salt
 * constant through Signer.sign, and posts 100 with true before it and 100 with false when it
 * completes or fails, as the loading-view comments show.
 */
package find.my.device.ui.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.events.EventBus;
import find.my.device.data.BaseResponse;
import find.my.device.data.ChatMessage;
import find.my.device.data.LocatedUser;
import find.my.device.data.PreferenceStore;
import find.my.device.data.ServerMessage;
import find.my.device.data.UserProfile;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

public class MapPresenter implements MapContract.Presenter {

    private ApiManager apiClient;
    private EventBus eventBus;

    private MapContract.MapView view;

    /**
     * events holds the last loaded events; visibleFriends holds the friends with a known position
     * from the last friends load.
     */
    List<LocatedUser> events = new ArrayList<>();
    List<UserProfile> friendLocations = new ArrayList<>();
    List<UserProfile> visibleFriends = new ArrayList<>();

    public MapPresenter(MapContract.MapView pMapView) {
        view = pMapView;
        eventBus = EventBus.getInstance();
        apiClient = ApiManager.getInstance();
    }

    @Override
    public void start() {
        // The view may have been given another presenter, so start binds this one again before any
        // callbacks arrive.
        view.attach(this);

        // Set event subscriptions
        eventBus.subscribe(403, this, this::onLocationEvent);
        eventBus.subscribe(406, this, this::onStartLocatingEvent);
        eventBus.subscribe(407, this, this::onTabEvent);
        eventBus.subscribe(405, this, this::onLocationPushEvent);

        // Set loading view
        eventBus.post(100, true);
        // Get JSON from remote server
        String id = PreferenceStore.getProfileId();
        // The signature key is the own profile id followed by the salt constant.
        String key = id + "YOUR_API_SALT";
        String sign = Signer.sign(key);
        apiClient.api.getUserAlert(id, sign, "0")
                .compose(RxSchedulers.applySchedulers())
                .subscribe(
                        this::onAlertLoaded,
                        this::onAlertError,
                        this::onAlertComplete);

        // Get user location
        view.startLocating();
    }

    @Override
    public void stop() {
        eventBus.unsubscribe(this);
    }

    @Override
    public void loadFriends() {
        eventBus.post(100, true);
        // Get JSON from remote server
        String id = PreferenceStore.getProfileId();
        String key = id + "YOUR_API_SALT";
        String sign = Signer.sign(key);
        apiClient.getFriends(id, sign)
                .subscribe(
                        this::onFriendsLoaded,
                        this::onFriendsError,
                        this::onFriendsComplete);
    }

    /**
     * Drops friends with a zero latitude or a zero longitude, so (0.0, 30.5) is skipped while
     * (55.7, 37.6) is kept; only the kept list is stored and drawn.
     */
    private void onFriendsLoaded(List<UserProfile> pUsers) throws Exception {
        // Keep only users with a known location
        List<UserProfile> users = new ArrayList<>();
        for (UserProfile user : pUsers) {
            if (user.getPosition().latitude == 0 || user.getPosition().longitude == 0) {
                continue;
            }
            users.add(user);
        }
        visibleFriends.clear();
        visibleFriends.addAll(users);

        // Show users
        view.showUsers(users);
    }

    /**
     * On failure the map markers are cleared and loading is ended; onFriendsComplete ends it on
     * success.
     */
    private void onFriendsError(Throwable pThrowable) throws Exception {
        view.clearMarkers();
        eventBus.post(100, false);
    }

    private void onFriendsComplete() throws Exception {
        eventBus.post(100, false);
    }

    private void onEventsLoaded(List<LocatedUser> pEvents) throws Exception {
        events.clear();
        events.addAll(pEvents);
        view.showEvents(pEvents);
    }

    private void onEventsError(Throwable pThrowable) throws Exception {
        view.showEmptyState();
        eventBus.post(100, false);
    }

    private void onEventsComplete() throws Exception {
        eventBus.post(100, false);
    }

    private void onLocationEvent(Object v) throws Exception {
        view.showLocation((Location) v);
    }

    private void onStartLocatingEvent(Object v) throws Exception {
        view.startLocating();
    }

    /**
     * The payload must be an Integer: 1 shows events, 0 and every other value show friends.
     */
    private void onTabEvent(Object v) throws Exception {
        switch ((Integer) v) {
            case 0: {
                // Get friends
                view.setFriendsListVisible(true);
                loadFriends();
                break;
            }
            case 1: {
                // Get places and events
                view.setFriendsListVisible(false);
                // Set loading view
                eventBus.post(100, true);
                // Get JSON from remote server
                String id = PreferenceStore.getProfileId();
                // For events the signature key is built from the minimum latitude and longitude
                // strings plus the salt, not from the profile id.
                String key = "-90" + "-180" + "YOUR_API_SALT";
                String sign = Signer.sign(key);
                // The bounds -90, -180 to 90, 180 ask for events over the whole globe.
                apiClient.api.getNearEvent(id, sign, "-90", "-180", "90", "180")
                        .compose(RxSchedulers.applySchedulers())
                        .subscribe(
                                this::onEventsLoaded,
                                this::onEventsError,
                                this::onEventsComplete);
                break;
            }
            default: {
                // Get friends
                view.setFriendsListVisible(true);
                loadFriends();
                break;
            }
        }
    }

    // Locating

    @Override
    public void addPlace(LatLng pCenter) {
        eventBus.post(219, pCenter);
    }

    // Friends

    @Override
    public void inviteFriend() {
        eventBus.post(209, null);
    }

    @Override
    public void findFriend() {
        eventBus.post(207, null);
    }

    /**
     * The signature key here is the target friend's id plus the salt. Loading stays on after
     * success until the view's 20-second timer calls hideProgress; only a failure ends it here.
     */
    @Override
    public void requestUserLocation(UserProfile pUser) {
        eventBus.post(100, true);

        String fromId = PreferenceStore.getProfileId();
        String toId = pUser.id; // Remote friend profile id
        // Do request
        String key = toId + "YOUR_API_SALT";
        String sign = Signer.sign(key);
        apiClient.getLocationByPush(toId, fromId, sign)
                .subscribe(this::onLocationRequested, this::onLocationRequestError);
    }

    private void onLocationRequested(BaseResponse pResult) throws Exception {
        // Notify that the location request was sent
        view.showLocationRequestSent();
    }

    private void onLocationRequestError(Throwable pThrowable) throws Exception {
        eventBus.post(100, false);
    }

    /**
     * The payload must be a ServerMessage whose id names a friend. The friend list is fetched
     * again and redrawn, then the camera moves to the friend with that id; if none of the visible
     * friends matches, only the redraw happens.
     */
    private void onLocationPushEvent(Object v) throws Exception {
        // Set loading view
        eventBus.post(100, true);
        // Get JSON from remote server
        String id = PreferenceStore.getProfileId();
        String key = id + "YOUR_API_SALT";
        String sign = Signer.sign(key);
        apiClient.getFriends(id, sign).subscribe(friendList -> {
            // Keep only users with a known location
            List<UserProfile> users = new ArrayList<>();
            for (UserProfile user : friendList) {
                if (user.getPosition().latitude == 0 || user.getPosition().longitude == 0) {
                    continue;
                }
                users.add(user);
            }
            visibleFriends.clear();
            visibleFriends.addAll(users);

            // Show all friends
            view.showUsers(users);

            // Show user location
            ServerMessage msg = (ServerMessage) v;
            for (UserProfile user : visibleFriends) {
                if (user.id.equals(msg.id)) {
                    view.showUser(user);
                    break;
                }
            }

            // Hide loading view
            eventBus.post(100, false);
        }, this::onFriendsError);
    }

    /**
     * Called by the view when its request timer runs out.
     */
    @Override
    public void hideProgress() {
        // Hide loading view
        eventBus.post(100, false);
    }

    private void onAlertLoaded(ChatMessage pChatMessage) throws Exception {
        view.showAlert(pChatMessage);
    }

    private void onAlertError(Throwable pThrowable) throws Exception {
        // Hide loading view
        eventBus.post(100, false);
    }

    private void onAlertComplete() throws Exception {
        // Hide loading view
        eventBus.post(100, false);
    }

    @Override
    public void openSubscription(int pItem) {
        // Posts the chosen item, 0 or 1 from the alert dialog, as event 216.
        eventBus.post(216, pItem);
    }
}
