/*
 * Hosts the friend visibility list: it builds the RecyclerView and save button, creates its
 * presenter and lets the presenter supply the content. The presenter starts on resume and stops on
 * pause, so bus events reach it only while the fragment is in the foreground. Each showFriends
 * call installs a fresh adapter, and all messages appear as long toasts.
 */
package find.my.device.ui.visibility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.ui.BaseFragment;

import java.util.List;

public class VisibilityFragment extends BaseFragment implements VisibilityContract.View {
    public static final String TAG = VisibilityFragment.class.getCanonicalName();

    private View rootView;
    private VisibilityContract.Presenter presenter;
    private RecyclerView recyclerView;
    private FriendsAdapter adapter;
    private Button saveButton;

    @Override
    public final void attach(VisibilityContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_visibility_status, container, false);
        this.recyclerView = this.rootView.findViewById(R.id.fragment_visibility_status_friends_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.saveButton = this.rootView.findViewById(R.id.fragment_visibility_status_save_button);
        // Each click on the save button is forwarded to the presenter through onSaveClicked.
        RxView.clicks(this.saveButton).subscribe(this::onSaveClicked);
        // A presenter is created with each new view, and its start, called from onResume, attaches
        // it back to this fragment.
        this.presenter = new VisibilityPresenter(this);
        return this.rootView;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_visibility_status_title;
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

    private void onSaveClicked(Object click) throws Exception {
        this.presenter.save();
    }

    @Override
    public final void showFriends(List<UserProfile> friends) {
        // A fresh adapter replaces any earlier one, so each delivered list redraws the whole
        // RecyclerView.
        this.adapter = new FriendsAdapter(friends);
        // The tap listener does nothing. The toggles are kept on the friend objects themselves,
        // the same ones the presenter wraps in save.
        this.adapter.listener = VisibilityFragment::onFriendClicked;
        this.recyclerView.setAdapter(this.adapter);
    }

    private static void onFriendClicked(UserProfile friend) {
    }

    @Override
    public final void showEmpty() {
        // Toasts use the application instance as their context.
        Toast.makeText(App.getInstance(), getString(R.string.fragment_visibility_status_friends_empty), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showError() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_visibility_status_friends_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showMessage(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
