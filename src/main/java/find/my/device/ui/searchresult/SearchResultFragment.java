/*
 * Shows search results in a vertical list, reusing the friends adapter. The fragment creates its
 * presenter when the view is built, starts it in onResume and stops it in onPause. While started,
 * the presenter delivers results through showResults. Tapping a row goes back to the presenter
 * through onResultSelected, and the delete action does nothing.
 */
package find.my.device.ui.searchresult;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.ui.BaseFragment;
import find.my.device.ui.friends.FriendsAdapter;

import java.util.List;

public class SearchResultFragment extends BaseFragment implements SearchResultContract.SearchResultView {

    public final static String TAG = SearchResultFragment.class.getCanonicalName();

    private View rootView;
    private RecyclerView recyclerView;

    private FriendsAdapter adapter;

    private SearchResultContract.SearchResultPresenter presenter;

    @Override
    public final void attach(SearchResultContract.SearchResultPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_search_user_result_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_user_result, container, false);
        recyclerView = rootView.findViewById(R.id.fragment_search_user_result_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        attach(new SearchResultPresenterImpl(this));
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public final void showResults(List<UserProfile> searchResults) {
        // A new adapter is built for each delivery, so the new list replaces the old one instead
        // of being appended to it.
        adapter = new FriendsAdapter(searchResults);

        // Each result gets friend set to "1" before the adapter is set on the RecyclerView, so the
        // first bind of every row already sees that value.
        for (UserProfile result : searchResults) {
            result.friend = "1";
        }

        // The listener is assigned after the adapter is constructed but before setAdapter, so it
        // is in place before any row is bound.
        adapter.listener = new FriendsAdapter.FriendActionListener() {
            @Override
            public void openFriend(UserProfile element) {
                presenter.onResultSelected(element);
            }

            @Override
            public void confirmDelete(UserProfile element) {
                //delete imposible in search fragment
            }
        };

        recyclerView.setAdapter(adapter);
    }
}
