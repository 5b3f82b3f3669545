/*
 * The view shows a list of user profiles, and its presenter, driven by start and stop, is told
 * which profile the user picked from that list.
 */
package find.my.device.ui.searchresult;

import find.my.device.data.UserProfile;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface SearchResultContract {

    interface SearchResultView extends Attachable<SearchResultPresenter> {
        void showResults(List<UserProfile> results);
    }

    interface SearchResultPresenter extends Lifecycle {
        void onResultSelected(UserProfile result);
    }
}
