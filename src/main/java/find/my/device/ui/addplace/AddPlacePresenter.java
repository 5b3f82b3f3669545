/*
 * Drives the add-place screen: it loads the friend list, shows a marker once both the map and a
 * point from code 219 are there, uploads a chosen image and, on code 409, asks the view to submit
 * the form. createPlace sends the place; on success the view is asked for the checked friends, and
 * saveTrackedUsers makes them follow the new place one by one before posting 199. Most requests
 * post true under code 100 first and false when they end or fail. Subscriptions are made in
 * onResume and dropped in stop.
 */
package find.my.device.ui.addplace;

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
 * Add-place logic: waits for both the map and the point posted under 219, uploads the picked
 * image, creates the place on 409 and then lets the checked friends follow it.
 */
public final class AddPlacePresenter implements AddPlaceContract.Presenter {

    private AddPlaceContract.View2 view;
    private EventBus eventBus;
    private ApiManager apiClient;
    private String myId;
    private String sign;
    private LatLng position;
    private boolean mapReady;
    /**
     * Starts public; toggleVisibility flips it and createPlace sends it as "1" or "0".
     */
    private boolean isPublic = true;
    /**
     * True while an upload runs, so createPlace refuses to send a place before the photo URL is
     * known; completion and every error clear it.
     */
    private boolean uploading;
    private String photoUrl;
    /**
     * Set from the server's reply in onPlaceCreated; saveTrackedUsers sends it with each follow
     * request, so it must run after a successful creation.
     */
    private String placeId;

    public AddPlacePresenter(AddPlaceContract.View2 view) {
        this.view = view;
        eventBus = EventBus.getInstance();
        apiClient = ApiManager.getInstance();
        myId = PreferenceStore.getProfileId();
        // Computed once from the stored profile id and reused as the signature for every request
        // this presenter makes.
        sign = Signer.sign(myId + "YOUR_SIGN_SALT");
    }

    @Override
    public void start() {
        view.attach(this);
        eventBus.post(100, true);
        apiClient.getFriends(myId, sign)
                .subscribe(view::showUsers, this::onError, this::onLoadFinished);
    }

    /**
     * Subscribes here only: onResume follows start and every stop (onPause).
     */
    @Override
    public void onResume() {
        // Subscribing again under the same owner replaces the earlier subscription, so repeated
        // resumes leave one handler per code.
        eventBus.subscribe(219, this, this::onPointReceived);
        eventBus.subscribe(409, this, data -> view.submitForm());
    }

    @Override
    public void stop() {
        eventBus.unsubscribe(this);
    }

    // The point is taken once, so a replay after a pause does not undo the user's drag.
    private void onPointReceived(Object point) throws Exception {
        // A null point is ignored without blocking a later real one.
        if (position != null || point == null)
            return;
        position = (LatLng) point;
        // If the map is not ready yet, onMapReady shows the stored point later, so either order of
        // arrival ends with the marker shown.
        if (mapReady)
            view.showMarkerAt(position);
    }

    @Override
    public void onMapReady() {
        mapReady = true;
        if (position != null)
            view.showMarkerAt(position);
    }

    @Override
    public void toggleVisibility() {
        isPublic = !isPublic;
        view.setVisibilityIcon(isPublic);
    }

    @Override
    public void onImagePicked(String imagePath) {
        uploading = true;
        eventBus.post(100, true);
        apiClient.uploadFile(new File(imagePath))
                .subscribe(this::onImageUploaded, this::onError, this::onLoadFinished);
    }

    private void onImageUploaded(String response) throws Exception {
        // the first nine characters of the response are not part of the URL
        String url = response.length() > 9 ? response.substring(9) : "";
        // A response of nine or fewer characters leaves an empty url and shows "Unknown error"; a
        // longer one that fails the WEB_URL pattern shows its own text as the error.
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            photoUrl = url;
            view.showImage(url);
        } else {
            view.showError(TextUtils.isEmpty(url) ? "Unknown error" : url);
        }
    }

    @Override
    public void createPlace(String placeName, String placeDescription, int radius, LatLng latLng) {
        // Only a running upload blocks here; after a failed upload photoUrl keeps its earlier
        // value, or null if none succeeded.
        if (uploading) {
            view.showWarning(App.getInstance().getString(R.string.fragment_add_place_upload_in_progress));
            return;
        }
        Event event = new Event();
        event.name = placeName;
        event.description = placeDescription;
        event.latitude = String.valueOf(latLng.latitude);
        event.longitude = String.valueOf(latLng.longitude);
        event.userId = myId;
        event.ownerId = myId;
        event.photoUrl = photoUrl;
        event.signature = sign;
        event.distance = String.valueOf(radius);
        event.isPublic = isPublic ? "1" : "0";
        eventBus.post(100, true);
        // No completion handler is given, so code 100 stays true after success until onPlaceSaved
        // or a failure posts false.
        apiClient.api.newPlace(event).compose(RxSchedulers.<BaseResponse>applySchedulers())
                .subscribe(this::onPlaceCreated, this::onError);
    }

    private void onPlaceCreated(BaseResponse response) throws Exception {
        if (Boolean.TRUE.equals(response.success)) {
            placeId = response.id;
            view.sendCheckedUsers();
        } else {
            eventBus.post(100, false);
            view.showError(response.error);
        }
    }

    @Override
    public void saveTrackedUsers(List<String> checkedUsersList) {
        // concatMap sends the follow requests one after another in list order. An error ends the
        // chain in onError, so onPlaceSaved is not reached; an empty list completes at once and
        // goes straight to onPlaceSaved.
        Observable.fromIterable(checkedUsersList)
                .concatMap(userId -> apiClient.followPlace(userId, sign, placeId))
                .subscribe(this::onFollowResult, this::onError, this::onPlaceSaved);
    }

    private void onFollowResult(BaseResponse response) throws Exception {
        // A refused follow only shows its error; the remaining users are still sent.
        if (!Boolean.TRUE.equals(response.success))
            view.showError(response.error);
    }

    private void onPlaceSaved() throws Exception {
        eventBus.post(100, false);
        view.showMessage(App.getInstance().getString(R.string.fragment_add_place_created));
        eventBus.post(199, null);
    }

    /**
     * Also clears uploading, so a failed upload no longer blocks createPlace.
     */
    private void onError(Throwable throwable) throws Exception {
        uploading = false;
        eventBus.post(100, false);
        view.showError(throwable.getLocalizedMessage());
    }

    private void onLoadFinished() throws Exception {
        uploading = false;
        eventBus.post(100, false);
    }
}
