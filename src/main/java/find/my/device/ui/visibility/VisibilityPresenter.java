/*
 * Loads the caller's friends once a profile arrives on event 218, and when save runs it sends back
 * the visibility state for each friend. The filtered friend list lives here, and the fragment's
 * adapter holds the same objects, so a tap there changes what save sends. Requests are signed with
 * Signer and bracketed by event 100, set to true and then false.
 */
package find.my.device.ui.visibility;

import find.my.device.account.GroupEntry;
import find.my.device.account.ShowStatus;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.privacy.PrivacyLevel;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

public final class VisibilityPresenter implements VisibilityContract.Presenter {
    private VisibilityContract.View view;
    private EventBus eventBus;
    private ApiManager apiClient;
    private UserProfile profile;
    /**
     * Friends currently on screen. The list is refilled on every load and read by save, so a save
     * before any load sends an empty list.
     */
    private List<UserProfile> friends = new ArrayList();

    public VisibilityPresenter(VisibilityContract.View view) {
        this.view = view;
        this.eventBus = EventBus.getInstance();
        this.apiClient = ApiManager.getInstance();
    }

    @Override
    public final void start() {
        this.view.attach(this);
        eventBus.subscribe(218, this, data -> this.onProfileLoaded((UserProfile) data));
    }

    @Override
    public final void stop() {
        this.eventBus.unsubscribe(this);
    }

    private void onProfileLoaded(UserProfile profile) throws Exception {
        this.profile = profile;
        // The incoming profile's visibleFlag is set to the FRIENDS level before the fetch, and
        // this profile object is what save later sends inside GroupEntry.
        this.profile.visibleFlag = PrivacyLevel.FRIENDS.value;
        eventBus.post(100, true);
        String id = PreferenceStore.getProfileId();
        String sign = Signer.sign(id + "<SIGN_SALT>");
        this.apiClient.getFriends(id, sign)
                .subscribe(this::onFriendsLoaded, this::onLoadError, this::onLoadComplete);
    }

    private void onFriendsLoaded(List<UserProfile> friends) throws Exception {
        // The list is cleared first so a repeated load does not duplicate friends. Entries with id
        // "10" are never listed or saved.
        this.friends.clear();
        for (UserProfile friend : friends) {
            if (!friend.id.equals("10")) {
                this.friends.add(friend);
            }
        }

        if (this.friends.isEmpty()) {
            this.view.showEmpty();
        } else {
            this.view.showFriends(this.friends);
        }
    }

    private void onLoadError(Throwable throwable) throws Exception {
        this.view.showError();
        this.eventBus.post(100, false);
    }

    private void onLoadComplete() throws Exception {
        this.eventBus.post(100, false);
    }

    @Override
    public final void save() {
        this.eventBus.post(100, true);
        List<ShowStatus> list = new ArrayList<>();

        // Each non-null friend becomes a ShowStatus built from the object the adapter toggled. The
        // resulting list and the current profile go into a single GroupEntry request.
        for (UserProfile friend : this.friends) {
            if (friend != null) {
                list.add(new ShowStatus(friend));
            }
        }

        GroupEntry userGroup = new GroupEntry(this.profile, list);
        this.apiClient.api.updateUserVisibility(userGroup)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::onSaved, this::logError);
    }

    private void onSaved(BaseResponse result) throws Exception {
        // Event 199 is posted only on success, while event 100 is cleared either way.
        if (result.success) {
            this.eventBus.post(199, null);
        }
        this.eventBus.post(100, false);
    }

    private void logError(Throwable throwable) throws Exception {
        // Prints the stack trace, shows the error's message and clears event 100.
        throwable.printStackTrace();
        this.view.showMessage(throwable.getLocalizedMessage());
        this.eventBus.post(100, false);
    }
}
