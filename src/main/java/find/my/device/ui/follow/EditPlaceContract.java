/*
 * Declares the two sides of the edit-place screen: EditPlacePresenter lists the display calls that
 * EditPlaceFragment implements, and EditPlaceView lists the user actions and lifecycle calls the
 * fragment forwards to the object it creates and attaches.
 */
package find.my.device.ui.follow;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.data.UserProfile;
import find.my.device.data.place.Event;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface EditPlaceContract {
    interface EditPlacePresenter extends Attachable<EditPlaceView> {
        void showPlace(Event place);
        void applyUserChanges();
        void onSaveClicked();
        void showUsers(List<UserProfile> users, Event event);
        void loadPlaceImage(String url);
        void showVisibility(boolean isPublic);
        void showMessage(String message);
        void showNotice(String message);
        void showError(String message);
    }

    /**
     * The fragment holds its presenter as this type, so onResume, stop and each user action, such
     * as follow, unfollow and updatePlace, go through these methods.
     */
    interface EditPlaceView extends Lifecycle {
        void onImagePicked(String path);
        void toggleVisibility();
        void onResume();
        void updatePlace(String name, String description, int radius, LatLng latLng);
        void follow(List<String> users);
        void unfollow(List<String> users);
        void onMapReady();
        void loadFriends();
    }
}
