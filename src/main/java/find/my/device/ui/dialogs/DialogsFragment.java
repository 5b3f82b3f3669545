/*
 * Lists the signed-in profile's conversations, reloaded on every resume, each with a photo, name,
 * last message, time and unread count. A tap posts the conversation under 206; a swipe opens a
 * confirmation, and only a successful server reply removes the row. The dialogs list is what both
 * the adapter and the swipe callback read, so it must change only together with an adapter
 * notification. Each load posts true under code 100 and false when it completes or fails.
 */
package find.my.device.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.ChatSummary;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;
import find.my.device.util.SwipeCallback;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Messages tab: the conversations of the signed-in profile. A tap opens the chat (206), a swipe
 * asks whether to delete the conversation.
 */
public class DialogsFragment extends BaseFragment {

    public static final String TAG = DialogsFragment.class.getCanonicalName();

    /**
     * Adapter positions are indexes into this list, which is why the swipe handler can look a row
     * up in it.
     */
    private final List<ChatSummary> dialogs = new ArrayList<>();
    private final DialogsAdapter adapter = new DialogsAdapter();
    private TextView messageTextView;

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_dialogs_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialogs, container, false);
        messageTextView = rootView.findViewById(R.id.fragment_dialogs_message_text_view);
        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_dialogs_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new SwipeCallback(getActivity()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder) {
                // getAdapterPosition maps the swiped row back to the conversation it showed when
                // swiped.
                confirmDelete(dialogs.get(viewHolder.getAdapterPosition()));
            }
        }).attachToRecyclerView(recyclerView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /**
     * One signature function serves both loading and deleting, built from the signed-in id.
     */
    private static String sign(String id) {
        return Signer.sign(id + "SIGNING_SALT_PLACEHOLDER");
    }

    private void load() {
        EventBus.getInstance().post(100, true);
        String me = PreferenceStore.getProfileId();
        ApiManager.getInstance().getUserDialogs(me, sign(me))
                .subscribe(this::showDialogs, error -> showMessage(R.string.fragment_dialogs_error),
                        () -> EventBus.getInstance().post(100, false));
    }

    private void showDialogs(List<ChatSummary> list) {
        dialogs.clear();
        dialogs.addAll(list);
        adapter.notifyDataSetChanged();
        // The empty text is set on every update but becomes visible only when the list is empty.
        messageTextView.setText(R.string.fragment_dialogs_empty);
        messageTextView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showMessage(int text) {
        EventBus.getInstance().post(100, false);
        // Clearing first makes the message visible, since an empty list shows it; the empty text
        // it sets is then overwritten with the error.
        showDialogs(new ArrayList<>());
        messageTextView.setText(text);
    }

    private void confirmDelete(ChatSummary chat) {
        // Dismissing the dialog redraws the list, so the swiped row comes back until the server
        // confirms the deletion.
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.fragment_dialogs_delete_are_you_sure, chat.username))
                .setPositiveButton(R.string.yes, (dialog, which) -> delete(chat))
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(dialog -> adapter.notifyDataSetChanged())
                .show();
    }

    private void delete(ChatSummary chat) {
        String me = PreferenceStore.getProfileId();
        ApiManager.getInstance().api.deleteUserDialog(me, chat.userId, sign(me))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(response -> {
                    if (Boolean.TRUE.equals(response.success)) {
                        // The index is looked up when the reply arrives and used for both the
                        // removal and the notification, keeping the list and the adapter in step.
                        int index = dialogs.indexOf(chat);
                        dialogs.remove(index);
                        adapter.notifyItemRemoved(index);
                    } else {
                        showDeleteError(response.error);
                    }
                }, error -> showDeleteError(error.getLocalizedMessage()));
    }

    private void showDeleteError(String error) {
        // The server's error text fills the placeholder of the delete-error string; the toast uses
        // the application context.
        Toast.makeText(App.getInstance(), getString(R.string.fragment_dialogs_delete_error, error), Toast.LENGTH_LONG).show();
    }

    // Younger than a day: relative time; older: "HH:mm dd.MM.yyyy", as in the chat.
    private static CharSequence formatTime(Date time) {
        if (time == null) return "";
        long now = System.currentTimeMillis();
        // Example: a message 3 hours old passes this check and shows relative time at one-second
        // resolution, while one 25 hours old falls through to the fixed pattern.
        if (time.getTime() + TimeUnit.DAYS.toMillis(1) > now) {
            return DateUtils.getRelativeTimeSpanString(time.getTime(), now, TimeUnit.SECONDS.toMillis(1),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE);
        }
        // A new SimpleDateFormat is made on every call and uses the default locale and time zone.
        return new SimpleDateFormat("HH:mm dd.MM.yyyy").format(time);
    }

    /**
     * Not static, so it reads the fragment's dialogs list directly instead of keeping its own
     * copy.
     */
    private final class DialogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return dialogs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatSummary chat = dialogs.get(position);
            View row = holder.itemView;
            Glide.with(row.getContext()).asBitmap()
                    .apply(new RequestOptions().placeholder(row.getResources().getDrawable(R.drawable.ic_man_user_image_stub)))
                    .load(chat.picUrl).into((ImageView) row.findViewById(R.id.item_dialog_thumbnail_image));
            ((TextView) row.findViewById(R.id.item_dialog_name_text_view)).setText(chat.username);
            ((TextView) row.findViewById(R.id.item_dialog_message_text_view)).setText(chat.lastMessage);
            ((TextView) row.findViewById(R.id.item_dialog_time_text_view)).setText(formatTime(chat.lastTime));
            TextView countTextView = row.findViewById(R.id.item_dialog_count_text_view);
            // A null, empty or "0" count hides the badge; any other text, such as "3", is shown
            // exactly as given.
            boolean unread = !TextUtils.isEmpty(chat.newCount) && !chat.newCount.equals("0");
            countTextView.setText(chat.newCount);
            countTextView.setVisibility(unread ? View.VISIBLE : View.GONE);
            // Each bind sets a new listener that captures this row's conversation, so a recycled
            // row posts the right chat.
            row.setOnClickListener(view -> EventBus.getInstance().post(206, chat));
        }
    }
}
