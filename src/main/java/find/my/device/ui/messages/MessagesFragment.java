/*
 * Hosts the chat screen. It sets up the list and input, creates the presenter, starts and stops it
 * with resume and pause, and renders what the presenter reports.
 */
package find.my.device.ui.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.ChatRecord;
import find.my.device.ui.BaseFragment;

import java.util.List;

public class MessagesFragment extends BaseFragment implements MessagesContract.MessagesView {

    public static final String TAG = MessagesFragment.class.getCanonicalName();

    private View rootView;
    private RecyclerView recyclerView;
    private MessagesContract.MessagesPresenter presenter;

    private MessagesAdapter adapter;

    private EditText inputEditText;
    private ImageView sendButton;

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_messages_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        recyclerView = rootView.findViewById(R.id.fragment_messages_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        inputEditText = rootView.findViewById(R.id.fragment_messages_input_edit_text);
        sendButton = rootView.findViewById(R.id.fragment_messages_send_button);
        RxView.clicks(sendButton).subscribe(this::onSendClicked);

        // Only constructed here; start runs in onResume, so loading begins each time the fragment
        // resumes.
        presenter = new MessagesPresenterImpl(this);

        return rootView;
    }

    @Override
    public final void attach(MessagesContract.MessagesPresenter presenter) {
        this.presenter = presenter;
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
    public final void showMessages(String username, List<ChatRecord> messages) {
        // Puts the chat partner's name into the screen title.
        getActivity().setTitle(getString(R.string.fragment_messages_title_with, username));

        // A fresh adapter is built for every delivery, so the whole list is replaced rather than
        // updated.
        adapter = new MessagesAdapter(messages);
        recyclerView.setAdapter(adapter);
        // Scrolls to the last entry so the end of the history is visible.
        recyclerView.scrollToPosition(messages.size()-1);
    }

    @Override
    public final void showError(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    private void onSendClicked(Object click) throws Exception {
        String message = inputEditText.getText().toString();
        // The input is cleared before the empty check, and text of only spaces is still sent.
        inputEditText.getText().clear();
        if (!message.isEmpty()) {
            // The presenter reloads the history after a successful send, which refreshes this list
            // through showMessages.
            presenter.sendMessage(message);
        }
    }

}
