/*
 * Drives the edit-place screen through the EditPlacePresenter it is given. The place arrives under
 * code 221 and is shown once both it and the map are ready, in either order. A 410 event calls
 * view.onSaveClicked, which leads to updatePlace writing the form into the Event and sending it.
 * On success the view's applyUserChanges calls follow and unfollow to queue per-user requests in
 * followRequests, which then run in sequence. Code 100 is set true when a request starts and false
 * when the chain finishes or fails.
 */
package find.my.device.ui.follow;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.place.Event;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

/**
 * Edit-place logic: shows the place posted under 221 once the map is ready, saves it on 410 and
 * then applies the follow changes of the friends' chips.
 */
public final class FollowPresenter implements EditPlaceContract.EditPlaceView {

    /**
     * The screen this logic drives; start() attaches this object to it.
     */
    private EditPlaceContract.EditPlacePresenter view;
    private EventBus eventBus;
    private ApiManager apiClient;
    private String myId;
    /**
     * Computed once in the constructor from the stored profile id and reused for every request and
     * as the saved event's signature.
     */
    private String sign;
    private Event event;
    private boolean mapReady;
    /**
     * Follow and unfollow requests queued by follow and unfollow; nothing is sent until
     * onPlaceUpdated subscribes to it.
     */
    private Observable<BaseResponse> followRequests = Observable.empty();

    public FollowPresenter(EditPlaceContract.EditPlacePresenter view) {
        this.view = view;
        eventBus = EventBus.getInstance();
        apiClient = ApiManager.getInstance();
        myId = PreferenceStore.getProfileId();
        sign = Signer.sign(myId + "YOUR_SIGN_SALT");
    }

    @Override
    public void start() {
        view.attach(this);
    }

    /**
     * Called on every onResume, after start and after each stop (onPause).
     */
    @Override
    public void onResume() {
        eventBus.subscribe(221, this, this::onPlaceReceived);
        eventBus.subscribe(410, this, data -> view.onSaveClicked());
    }

    @Override
    public void stop() {
        eventBus.unsubscribe(this);
    }

    // The place is taken once, so a replay after a pause does not overwrite the user's edits.
    private void onPlaceReceived(Object place) throws Exception {
        if (event != null || place == null)
            return;
        event = (Event) place;
        if (mapReady)
            view.showPlace(event);
    }

    @Override
    public void onMapReady() {
        mapReady = true;
        if (event != null)
            view.showPlace(event);
    }

    @Override
    public void loadFriends() {
        eventBus.post(100, true);
        apiClient.getFriends(myId, sign)
                .subscribe(friends -> view.showUsers(friends, event), this::onError, this::onLoadFinished);
    }

    @Override
    public void toggleVisibility() {
        // Flips between "0" and "1"; any other value, including null, becomes "1", so a null
        // isPublic is shown as visible after one toggle.
        event.isPublic = "1".equals(event.isPublic) ? "0" : "1";
        view.showVisibility("1".equals(event.isPublic));
    }

    @Override
    public void onImagePicked(String path) {
        eventBus.post(100, true);
        apiClient.uploadFile(new File(path))
                .subscribe(this::onImageUploaded, this::onError, this::onLoadFinished);
    }

    private void onImageUploaded(String response) throws Exception {
        // the first nine characters of the response are not part of the URL
        String url = response.length() > 9 ? response.substring(9) : "";
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            event.photoUrl = url;
            view.loadPlaceImage(url);
        } else {
            view.showError(TextUtils.isEmpty(url) ? "Unknown error" : url);
        }
    }

    @Override
    public void updatePlace(String name, String description, int radius, LatLng latLng) {
        // Requires a place already received under 221, since event is written without a null
        // check; coordinates and radius are stored as strings.
        event.name = name;
        event.description = description;
        event.latitude = String.valueOf(latLng.latitude);
        event.longitude = String.valueOf(latLng.longitude);
        event.distance = String.valueOf(radius);
        event.signature = sign;
        eventBus.post(100, true);
        // No completion handler here: code 100 stays true until the follow chain started in
        // onPlaceUpdated completes or fails.
        apiClient.api.updatePlace(event).compose(RxSchedulers.<BaseResponse>applySchedulers())
                .subscribe(this::onPlaceUpdated, this::onError);
    }

    // applyUserChanges calls follow and unfollow, whose requests then run one after another.
    private void onPlaceUpdated(BaseResponse response) throws Exception {
        if (Boolean.TRUE.equals(response.success)) {
            view.applyUserChanges();
            // The chain is taken and reset before subscribing, so follow or unfollow calls made
            // later start a fresh chain and the same requests are not sent twice.
            Observable<BaseResponse> requests = followRequests;
            followRequests = Observable.empty();
            // onPlaceSaved runs only after every queued request completes, and an error stops the
            // remaining ones; with no queued users the empty chain completes at once and the place
            // still counts as saved.
            requests.subscribe(this::onFollowResult, this::onError, this::onPlaceSaved);
        } else {
            eventBus.post(100, false);
            view.showError(response.error);
        }
    }

    @Override
    public void follow(List<String> users) {
        // concatMap sends one user's request at a time, in list order, after any requests already
        // queued.
        followRequests = followRequests.concatWith(Observable.fromIterable(users)
                .concatMap(userId -> apiClient.followPlace(userId, sign, event.id)));
    }

    @Override
    public void unfollow(List<String> users) {
        followRequests = followRequests.concatWith(Observable.fromIterable(users)
                .concatMap(userId -> apiClient.api.unfollowPlace(userId, sign, event.id)
                        .compose(RxSchedulers.<BaseResponse>applySchedulers())));
    }

    private void onFollowResult(BaseResponse response) throws Exception {
        // A refused follow or unfollow only shows a notice; the chain goes on with the next user.
        if (!Boolean.TRUE.equals(response.success))
            view.showNotice(response.error);
    }

    private void onPlaceSaved() throws Exception {
        eventBus.post(100, false);
        view.showMessage(App.getInstance().getString(R.string.fragment_edit_place_updated));
        // Posts code 199 with no payload after the success message.
        eventBus.post(199, null);
    }

    private void onError(Throwable throwable) throws Exception {
        eventBus.post(100, false);
        view.showError(throwable.getLocalizedMessage());
    }

    private void onLoadFinished() throws Exception {
        eventBus.post(100, false);
    }
}
