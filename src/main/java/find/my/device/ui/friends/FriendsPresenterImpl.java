/*
 * Loads and deletes friends through ApiManager for the profile id stored in PreferenceStore, signs
 * each request with Signer, and passes the results to the view. Each request posts event 100 with
 * true first, then with false when it fails or completes. Inviting, finding nearby friends and
 * opening a friend only post codes 209, 207 and 210 to the EventBus.
 */
package find.my.device.ui.friends;

import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;

import java.util.List;

public final class FriendsPresenterImpl implements FriendsContract.FriendsPresenter {

    private FriendsContract.FriendsView view;
    private ApiManager friendsApi;
    private EventBus eventBus;

    public FriendsPresenterImpl(FriendsContract.FriendsView view) {
        this.view = view;
        eventBus = EventBus.getInstance();
        friendsApi = ApiManager.getInstance();
    }

    @Override
    public final void start() {
        // Called on every resume, so each return to the screen starts a network load.
        loadFriends();
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void loadFriends() {
        eventBus.post(100, true);

        view.setLoading(true);
        String userId = PreferenceStore.getProfileId();
        // The signature covers the user id joined with a fixed suffix; deleteFriend builds it the
        // same way.
        String sign = Signer.sign(userId + "SIGNING_SALT_PLACEHOLDER");

        // After the results, either the error or the completion callback runs, and both post event
        // 100 with false.
        friendsApi.getFriends(userId, sign)
                .subscribe(this::onFriendsLoaded,
                        this::onLoadError,
                        this::onLoadFinished);
    }

    private void onFriendsLoaded(List<UserProfile> friendsList) throws Exception {
        // An empty result shows the empty state instead of an empty list.
        if (friendsList.isEmpty()) {
            view.showEmpty();
        } else {
            view.showFriends(friendsList);
        }
    }

    private void onLoadError(Throwable error) throws Exception {
        view.showError();
        eventBus.post(100, false);
    }

    private void onLoadFinished() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public final void inviteFriend() {
        eventBus.post(209, null);
    }

    @Override
    public final void deleteFriend(UserProfile friend) {
        eventBus.post(100, true);
        String userId = PreferenceStore.getProfileId();
        String sign = Signer.sign(userId + "SIGNING_SALT_PLACEHOLDER");
        String friendId = friend.id;
        // A password goes with the request only when the friend's id is "10"; every other delete
        // passes null.
        String password = friendId.equals("10") ? friend.pass : null;

        friendsApi.removeFriend(userId, friendId, sign, password)
                .subscribe(response -> onDeleteResult(friend, response),
                        this::onDeleteError,
                        this::onDeleteFinished);
    }

    private void onDeleteResult(UserProfile friend, BaseResponse baseResponse) throws Exception {
        // A reply that arrives but reports failure goes to the view's delete error with the
        // server's error text, and the list stays as it was.
        if (baseResponse.success) {
            view.onFriendDeleted(friend);
        } else {
            view.showDeleteError(baseResponse.error);
        }
    }

    private void onDeleteError(Throwable throwable) throws Exception {
        view.showDeleteError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onDeleteFinished() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public final void findFriendsNearby() {
        eventBus.post(207, null);
    }

    @Override
    public final void openFriend(UserProfile profile) {
        eventBus.post(210, profile);
    }
}
