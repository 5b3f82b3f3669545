package find.my.device.ui.user;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

/**
 * Contract between the map screen and its presenter.
 */
public interface MapContract {

    /**
     * Everything the map shows goes through these calls: markers, camera, details, loading, and
     * the location and permission state.
     */
    interface MapView extends Attachable<MapPresenter> {

        void showEmptyState();

        void hideEmptyState();

        void moveCamera(double lat, double lng);

        void showPlace(UserProfile place);

        void showPlaces(List<UserProfile> places);

        void setFollowing(boolean following);

        void showPlaceDetails(UserProfile place);

        void showError(String error);

        void setButtonEnabled(boolean enabled);

        void clearMarkers();

        void addMarker(UserProfile userProfile);

        void showTitle(String description);

        void resetView();

        void showInfo(String description);

        void showPhoto(String photoUrl);

        void showMessage(String message);

        void refresh();

        void showLoading();

        void hideLoading();

        void centerOnUser();

        void disableLocation();

        void enableLocation();

        void showPermissionRequest();

        void hidePermissionRequest();
    }

    /**
     * Lifecycle supplies start and stop. The remaining calls forward user actions and permission
     * results from the view.
     */
    interface MapPresenter extends Lifecycle {

        boolean isLocationEnabled();

        void onBackPressed();

        void onNavigate();

        void onSearch();

        void onSettingsClicked();

        void onFriendsClicked();

        void onMarkerSelected();

        void onMapTapped();

        void refreshPlaces();

        void loadPlaces();

        void setTracking(boolean tracking);

        void onLocationRequested();

        void onPermissionGranted();

        void onPermissionDenied();
    }
}
