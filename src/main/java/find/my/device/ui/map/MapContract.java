/*
 * Pairs the map screen's view, which shows users, located events, the device location, alerts and
 * an empty state, with a presenter attached through Attachable that drives it.
 */
package find.my.device.ui.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.data.ChatMessage;
import find.my.device.data.LocatedUser;
import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface MapContract {
    interface MapView extends Attachable<Presenter> {

        void startLocating();

        void setFriendsListVisible(boolean visible);

        void showUsers(List<UserProfile> users);

        void showUser(UserProfile user);

        void showAlert(ChatMessage chatMessage);

        void clearMarkers();

        void showLocationRequestSent();

        /**
         * Takes LocatedUser items, which MapInfoWindowAdapter renders with the event layout.
         */
        void showEvents(List<LocatedUser> located);

        void showLocation(Location location);

        void showEmptyState();
    }

    /**
     * Besides Lifecycle, the presenter loads friends, sends location requests and handles the
     * screen's buttons.
     */
    interface Presenter extends Lifecycle {

        void loadFriends();

        /**
         * Takes the map point, as a LatLng, where the place is centered.
         */
        void addPlace(LatLng pCenter);

        void inviteFriend();

        void findFriend();

        void requestUserLocation(UserProfile pUser);

        void hideProgress();

        void openSubscription(int pItem);
    }
}
