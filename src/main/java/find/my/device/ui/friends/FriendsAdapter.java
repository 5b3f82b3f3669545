/*
 * Shows a list of user profiles as rows, each with a thumbnail loaded by Glide, the profile's
 * name, and a "request sent" label that appears only when showRequestSent is true and the profile
 * is not yet a friend. The adapter copies the given list into its own friends list, and the
 * fragment reads and removes from that list directly by position. Tapping a row passes the bound
 * profile to listener.openFriend, so listener must be set before the user can tap.
 */
package find.my.device.ui.friends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.device.R;
import find.my.device.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

public final class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read each time a row is bound, so a change only affects rows bound afterwards; rows already
     * on screen keep their label until they are rebound.
     */
    public boolean showRequestSent = true;

    /**
     * Package-visible so the fragment can look up a swiped profile by adapter position and remove
     * deleted ones; its positions must stay in step with the notify calls made after each change.
     */
    List<UserProfile> friends;
    public FriendActionListener listener;

    public FriendsAdapter(List<UserProfile> friends) {
        // Copies into a new ArrayList so removals here leave the caller's list untouched and work
        // even if the caller's list does not support remove.
        this.friends = new ArrayList<>(friends);
    }

    @Override
    public final int getItemCount() {
        return friends.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FriendViewHolder) holder).bind(friends.get(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the holder casts the
        // root of item_user to ConstraintLayout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user, parent, false);

        return new FriendViewHolder(view);
    }

    public interface FriendActionListener {
        void openFriend(UserProfile friend);

        void confirmDelete(UserProfile friend);
    }

    public final class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ConstraintLayout itemLayout;
        private CircleImageView thumbnailImage;
        private TextView nameText;
        private TextView requestSentText;
        /**
         * The profile bound last, kept so a click reports the row's current profile after the
         * holder has been recycled.
         */
        private UserProfile friend;

        public FriendViewHolder(View itemView) {
            super(itemView);
            itemLayout = (ConstraintLayout) itemView;

            thumbnailImage = itemLayout.findViewById(R.id.item_user_thumbnail_image);
            nameText = itemLayout.findViewById(R.id.item_user_name_text_view);
            requestSentText = itemLayout.findViewById(R.id.item_user_request_sent_text_view);
        }

        public void bind(UserProfile friend) {
            this.friend = friend;
            // The stub drawable shows while the picture at picUrl loads into the round thumbnail.
            Glide.with(itemLayout.getContext())
                    .asBitmap()
                    .apply(new RequestOptions()
                            .placeholder(itemLayout
                                    .getContext()
                                    .getResources()
                                    .getDrawable(R.drawable.ic_man_user_image_stub))

                    ).load(friend.picUrl).into(thumbnailImage);
            nameText.setText(friend.getName());
            // Both branches set visibility on every bind because holders are reused, so a row that
            // showed the label must hide it again when rebound to a friend.
            if (showRequestSent && !friend.isFriend()) {
                requestSentText.setVisibility(View.VISIBLE);
                requestSentText.setText(itemLayout.getContext().getResources().getString(R.string.fragment_friends_request_sent));
                requestSentText.setTextColor(itemLayout.getContext().getResources().getColor(R.color.white));
                requestSentText.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
            } else {
                requestSentText.setVisibility(View.GONE);
            }
            // Set again on each bind; the handler reads the friend field at click time, so it
            // always reports the latest bound profile.
            itemLayout.setOnClickListener(this::onRowClick);
        }

        private void onRowClick(View view) {
            listener.openFriend(friend);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
