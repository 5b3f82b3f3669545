/*
 * Pairs the add-place screen with its presenter. The presenter gets lifecycle calls, map readiness
 * and user actions: a picked image, a visibility toggle, place creation and the tracked user list.
 * The view renders a marker, users, image, icon and messages, and reads back its own form and
 * checked users.
 */
package find.my.device.ui.addplace;

import com.google.android.gms.maps.model.LatLng;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface AddPlaceContract {
	interface View2 extends Attachable<Presenter> {

		void showMarkerAt(LatLng latLng);

		void showUsers(List<UserProfile> users);

		void setVisibilityIcon(boolean isVisible);

		void showImage(String imagePath);

		void showMessage(String message);

		void sendCheckedUsers();

		void showError(String message);

		void submitForm();

		void showWarning(String message);
	}

	interface Presenter extends Lifecycle {

		void onImagePicked(String imagePath);

		void createPlace(String placeName, String placeDescription, int radius, LatLng latLng);

		void saveTrackedUsers(List<String> checkedUsersList);

		void onMapReady();

		void onResume();

		void toggleVisibility();
	}
}
