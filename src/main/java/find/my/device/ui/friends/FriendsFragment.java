/*
 * Runs the friends list screen. onCreateView binds the views and creates a presenter, onResume
 * starts it, which loads friends, and onPause stops it. The presenter reports back through
 * setLoading, showFriends, showEmpty, showError and the delete callbacks, and each picks a
 * visibility layout through applyState. Each showFriends call builds a new adapter whose listener
 * sends row taps to the presenter and swipes to a confirmation dialog. Confirming asks the
 * presenter to delete; declining or a failed delete redraws the list so the swiped row comes back.
 */
package find.my.device.ui.friends;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.ui.BaseFragment;
import find.my.device.util.SwipeCallback;

import java.util.List;

public class FriendsFragment extends BaseFragment implements FriendsContract.FriendsView {

    public static final String TAG = FriendsFragment.class.getCanonicalName();
    private View rootView;

    private ConstraintLayout dataLayout;
    private TextView emptyTextView;
    private TextView errorTextView;
    private RecyclerView friendsRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton inviteFriendButton;
    private FloatingActionButton findFriendButton;
    private FloatingActionButton findLocationButton;

    private FriendsAdapter adapter;
    /**
     * Set both by attach and in onCreateView; the instance created in onCreateView replaces any
     * presenter attached earlier.
     */
    private FriendsContract.FriendsPresenter presenter;

    @Override
    public final void attach(FriendsContract.FriendsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        refreshLayout = rootView.findViewById(R.id.fragment_friends_swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.cyan200),
                getResources().getColor(R.color.cyan500),
                getResources().getColor(R.color.cyan800));
        // Pull-to-refresh reloads through the presenter, which turns the spinner on again through
        // setLoading(true).
        refreshLayout.setOnRefreshListener(this::onRefresh);

        dataLayout = rootView.findViewById(R.id.fragment_friends_data_layout);

        friendsRecyclerView = rootView.findViewById(R.id.fragment_friends_recycler_view);
        friendsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        errorTextView = rootView.findViewById(R.id.fragment_friends_error_text_view);
        emptyTextView = rootView.findViewById(R.id.fragment_friends_empty_text_view);

        inviteFriendButton = rootView.findViewById(R.id.fragment_friends_invite_friend_button);
        // RxView emits one Object per click, and the handlers ignore it.
        RxView.clicks(inviteFriendButton).subscribe(this::onInviteClick);
        findFriendButton = rootView.findViewById(R.id.fragment_friends_find_button);
        RxView.clicks(findFriendButton).subscribe(this::onFindClick);
        findLocationButton = rootView.findViewById(R.id.fragment_friends_finding_location_button);
        RxView.clicks(findLocationButton).subscribe(this::onFindLocationClick);

        // Created here so it exists by the time onResume calls start.
        presenter = new FriendsPresenterImpl(this);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // start reloads friends, so every resume fetches the list again and builds a new adapter.
        presenter.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        presenter.stop();
    }

    private void onRefresh() {
        presenter.loadFriends();
    }

    /**
     * The signature matches an RxJava consumer, which may throw; the click value is unused.
     */
    private void onInviteClick(Object o) throws Exception {
        presenter.inviteFriend();
    }

    private void onFindClick(Object o) throws Exception {
        presenter.findFriendsNearby();
    }

    private void onFindLocationClick(Object o) throws Exception {
        Toast.makeText(getContext(), getString(R.string.feature_is_not_available), Toast.LENGTH_LONG).show();
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_friends_title;
    }

    @Override
    public final void setLoading(boolean active) {
        // Only turning loading on hides the content; turning it off leaves visibility to the
        // applyState call that follows, as in showFriends.
        if (active) {
            applyState(ViewState.HIDDEN);
        }
        // Posted so the spinner change runs later on the view's UI thread, after the current call
        // has finished.
        refreshLayout.post(() -> setRefreshing(active));
    }

    private void setRefreshing(boolean active) {
        refreshLayout.setRefreshing(active);
    }

    @Override
    public final void showFriends(List<UserProfile> friends) {
        // A new adapter per load copies the list, so the previous adapter and its listener are
        // dropped.
        adapter = new FriendsAdapter(friends);
        SwipeCallback swipeHandler = new SwipeCallback(getActivity()) {
            @Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder) {
                // The row's current index in adapter.friends; for example, swiping the third row
                // looks up friends.get(2). The row stays swiped away until the dialog leads to a
                // delete or a redraw.
                int position = viewHolder.getAdapterPosition();
                adapter.listener.confirmDelete(adapter.friends.get(position));
            }
        };
        new ItemTouchHelper(swipeHandler).attachToRecyclerView(friendsRecyclerView);
        // Both swipes and row taps go through this listener, and it is set before the adapter is
        // attached to the list.
        adapter.listener = new FriendsAdapter.FriendActionListener() {
            @Override
            public void openFriend(UserProfile friend) {
                presenter.openFriend(friend);
            }

            @Override
            public void confirmDelete(final UserProfile friend) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.fragment_friends_delete_friend_warning)
                        .setMessage(getString(R.string.fragment_friends_delete_friend_are_you_sure, friend.getName()))
                        .setPositiveButton(R.string.yes, (dialog, which) -> onYes(friend, dialog, which))
                        .setNegativeButton(R.string.no, (dialog, which) -> onNo(dialog, which))
                        .setOnCancelListener(dialog -> onNo(dialog, 0))
                        .create()
                        .show();
            }

            private void onYes(UserProfile friend, DialogInterface dialog, int which) {
                presenter.deleteFriend(friend);
            }

            private void onNo(DialogInterface dialog, int which) {
                // Redraw the list so the swiped row comes back
                adapter.notifyDataSetChanged();
            }
        };
        friendsRecyclerView.setAdapter(adapter);
        // Turns the spinner off first, then shows the list with the fade-in.
        setLoading(false);
        applyState(ViewState.CONTENT);
    }

    @Override
    public final void showEmpty() {
        setLoading(false);
        applyState(ViewState.EMPTY);
    }

    @Override
    public final void showError() {
        setLoading(false);
        applyState(ViewState.ERROR);
    }

    @Override
    public final void onFriendDeleted(UserProfile friend) {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_friends_delete_friend_success), Toast.LENGTH_LONG).show();
        // indexOf finds the profile by equals in the adapter's list; for example, deleting the
        // second of three friends gives index 1, removes it and animates only that row away.
        int index = adapter.friends.indexOf(friend);
        adapter.friends.remove(index);
        // Update the list after the removal
        adapter.notifyItemRemoved(index);
    }

    @Override
    public final void showDeleteError(String errorMsg) {
        // The message from the server or from the exception is put into the string resource, and
        // the list is left as it was because the delete did not happen.
        Toast.makeText(App.getInstance(), getString(R.string.fragment_friends_delete_friend_error, errorMsg), Toast.LENGTH_LONG).show();
        // Bring the swiped row back
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the fade-in each time, but only CONTENT starts it. HIDDEN hides just the container and
     * leaves its children's visibility as it was.
     */
    private void applyState(int state) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
        switch (state) {
            case ViewState.CONTENT:
                dataLayout.setVisibility(View.VISIBLE);
                dataLayout.startAnimation(fadeInAnimation);

                emptyTextView.setVisibility(View.GONE);
                errorTextView.setVisibility(View.GONE);
                friendsRecyclerView.setVisibility(View.VISIBLE);
                break;
            case ViewState.HIDDEN:
                dataLayout.setVisibility(View.GONE);
                break;
            case ViewState.EMPTY:
                dataLayout.setVisibility(View.VISIBLE);
                friendsRecyclerView.setVisibility(View.GONE);
                errorTextView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
                break;
            case ViewState.ERROR:
                dataLayout.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
                friendsRecyclerView.setVisibility(View.GONE);
                errorTextView.setVisibility(View.VISIBLE);
                break;
            // An unknown state code gets the same visibilities as CONTENT but without the fade-in.
            default:
                dataLayout.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
                errorTextView.setVisibility(View.GONE);
                friendsRecyclerView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Int constants passed to applyState; getStates returns a copy, so callers cannot change the
     * stored array.
     */
    static final class ViewState {
        public static final int HIDDEN = 1;
        public static final int CONTENT = 2;
        public static final int EMPTY = 3;
        public static final int ERROR = 4;

        private static final int[] STATES = {HIDDEN, CONTENT, EMPTY, ERROR};
        public static int[] getStates() {
            return STATES.clone();
        }

        protected ViewState() {
        }
    }
}
