/*
 * Declares the two sides of the friends screen: a presenter that loads, deletes, opens and finds
 * friends, and the view it drives with loading, list, empty, error and delete-result calls.
 */
package find.my.device.ui.friends;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface FriendsContract {

    interface FriendsPresenter extends Lifecycle {

        void loadFriends();

        void inviteFriend();

        void deleteFriend(UserProfile profile);

        void findFriendsNearby();

        void openFriend(UserProfile profile);
    }

    interface FriendsView extends Attachable<FriendsPresenter> {

        void setLoading(boolean loading);

        void showFriends(List<UserProfile> friends);

        void showEmpty();

        void showError();

        /**
         * Called only after the server confirms a delete, so the view removes the profile from its
         * list.
         */
        void onFriendDeleted(UserProfile friend);

        void showDeleteError(String errorMsg);
    }
}
