package find.my.device.ui.user;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

/**
 * Contract between the user screen and its presenter.
 */
public interface MapContract {

    /**
     * Everything the user screen shows goes through these calls: the profile, its marker, the
     * friend and block answers, the route, live tracking and the history trail.
     */
    interface MapView extends Attachable<MapPresenter> {

        void showFriendAdded();

        void showNotFriend();

        void openDirections(double lat, double lng);

        void showProfile(UserProfile profile);

        void showHistory(List<UserProfile> entries);

        void setLocationUpdateSent(boolean sent);

        void showProfileMarker(UserProfile profile);

        void confirmStartHistory(String name);

        void setSheetExpanded(boolean expanded);

        void showHistoryEmpty();

        void addMarker(UserProfile userProfile);

        void confirmDeleteFriend(String name);

        void showFriendDeleted();

        void confirmAddFriend(String name);

        void showLoadError(String message);

        void showMessage(String message);

        void showLocationUpdateError();

        void onRefreshRequested();

        void showRouteError();

        void showPurchaseLock();

        void stopLiveTracking();

        void startLiveTracking();

        void showPhoneUpdateUnavailable();

        void showEmailUpdateUnavailable();
    }

    /**
     * Lifecycle supplies start and stop. The remaining calls forward user actions from the
     * view.
     */
    interface MapPresenter extends Lifecycle {

        boolean isLiveTracking();

        void onHistoryClosed();

        void startHistory();

        void addFriend();

        void loadHistory();

        void removeFriend();

        void confirmAddOrDelete();

        void toggleBlock();

        void requestLocationUpdate();

        void loadProfile();

        void setTracking(boolean tracking);

        void openRoute();

        void openChat();

        void openPlaces();
    }
}
