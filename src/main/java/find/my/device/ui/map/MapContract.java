package find.my.device.ui.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.data.ChatMessage;
import find.my.device.data.LocatedUser;
import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

/**
 * Contract between the map screen and its presenter.
 */
public interface MapContract {
    interface MapView extends Attachable<MapPresenter> {

        void showMap();

        void setLoading(boolean loading);

        void showUsers(List<UserProfile> users);

        void showUser(UserProfile user);

        void showMapItem(ChatMessage chatMessage);

        void showRefreshing();

        void hideRefreshing();

        void showEvents(List<LocatedUser> located);

        void showLocation(Location location);

        void showEmptyState();
    }

    /**
     * Besides Lifecycle, the presenter gets its own resume, pause and start calls, plus refresh
     * and selection events.
     */
    interface MapPresenter extends Lifecycle {

        void onResume();

        void onPause();

        void onRefresh();

        void onMarkerSelected(int position);

        void onUserSelected(UserProfile profile);

        void onStart();

        /**
         * latLng is the tapped map coordinate.
         */
        void onMapClick(LatLng latLng);
    }
}
