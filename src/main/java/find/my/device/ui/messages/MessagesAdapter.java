/*
 * Shows a chat history in a RecyclerView. It picks a sent or received bubble layout per message
 * and formats each time either as a relative span or as a full date.
 */
package find.my.device.ui.messages;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import find.my.device.R;
import find.my.device.data.ChatRecord;
import find.my.device.data.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class MessagesAdapter extends RecyclerView.Adapter {

    /**
     * A copy taken in the constructor, so later changes to the caller's list do not reach the
     * adapter.
     */
    private List<ChatRecord> messages;

    @Override
    public final int getItemCount() {
        return messages.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 0 means the sender id matches the stored profile id; an empty sender or any other
        // id gives type 1.
        ChatRecord item = messages.get(position);
        if (!TextUtils.isEmpty(item.userIdFrom) &&
                item.userIdFrom.equals(PreferenceStore.getProfileId())) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == 0) {
            // Type 0 inflates the own-message layout, and type 1 the other user's.
            view = inflater.inflate(R.layout.item_my_message, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_user_message, parent, false);
        }

        return new MessageHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatRecord item = messages.get(position);
        // The cast holds because onCreateViewHolder always returns a MessageHolder.
        MessageHolder h = (MessageHolder) holder;
        h.messageText.setText(item.body);

        CharSequence dateString = "";
        // A null timestamp leaves the date text empty.
        if (item.timestamp != null) {
            Date date = item.timestamp;

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
            long time = item.timestamp.getTime();
            long current = System.currentTimeMillis();
            // Messages less than a day old, including any with a future time, get abbreviated
            // relative text at one-second resolution. Older ones use the fixed pattern of hour,
            // minute, day, month and year.
            if ((time + TimeUnit.DAYS.toMillis(1)) > current) {
                dateString = DateUtils.getRelativeTimeSpanString(time, current, TimeUnit.SECONDS.toMillis(1),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE);
            } else {
                dateString = dateFormat.format(cal.getTime());
            }
        }
        h.dateText.setText(dateString);
    }

    public MessagesAdapter(List<ChatRecord> messages) {
        this.messages = new ArrayList<>(messages);
    }

    public final class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ConstraintLayout layout;
        TextView messageText;
        TextView dateText;

        public MessageHolder(View itemView) {
            super(itemView);
            this.layout = (ConstraintLayout) itemView;
            this.messageText = layout.findViewById(R.id.item_message_text);
            this.dateText = layout.findViewById(R.id.item_message_date);
        }

        @Override
        public final void onClick(View v) {

        }
    }

}
