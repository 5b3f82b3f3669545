/*
 * Shows a selectable list of friends, each row with an avatar and a name. Tapping a row flips that
 * friend's show flag and swaps the avatar for the selected icon, or reloads the photo with Glide
 * when the flag turns false. The row then hands the friend to the adapter's listener. The adapter
 * copies the list but not the UserProfile objects, so flags toggled here are seen by anyone
 * holding the same profiles.
 */
package find.my.device.ui.visibility;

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

public final class FriendsAdapter extends RecyclerView.Adapter {
    /**
     * A new list holding the caller's profile objects; adding to or removing from the caller's
     * list later does not change what is shown.
     */
    private List<UserProfile> items;
    /**
     * Called after each tap with the toggled friend. It is package-private so the fragment can set
     * it, and it has to be set before the first tap.
     */
    OnItemClickListener listener;

    public FriendsAdapter(List<UserProfile> friends) {
        this.items = new ArrayList(friends);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendsAdapter.FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectable_user, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FriendsAdapter.FriendViewHolder) holder).bind(this.items.get(position));
    }

    public interface OnItemClickListener {
        void onClick(UserProfile friend);
    }

    public final class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView thumbnailImage;
        private TextView nameTextView;
        private UserProfile user;
        private ConstraintLayout layout;

        public FriendViewHolder(View view) {
            super(view);
            this.layout = (ConstraintLayout) view;
            this.thumbnailImage = this.layout.findViewById(R.id.item_user_thumbnail_image);
            this.nameTextView = this.layout.findViewById(R.id.item_user_name_text_view);
        }

        @Override
        public final void onClick(View view) {
        }

        public final void bind(UserProfile friend) {
            this.user = friend;

            // A friend already marked shown starts with the selected icon. Otherwise the photo at
            // picUrl loads, with a stub image shown until it arrives.
            if (this.user.show) {
                this.thumbnailImage.setImageDrawable(this.layout.getContext().getResources().getDrawable(R.drawable.ic_selected));
            } else {
                Glide.with(this.layout.getContext()).asBitmap().apply(new RequestOptions().placeholder(this.layout.getContext().getResources().getDrawable(R.drawable.ic_man_user_image_stub))).load(this.user.picUrl).into(this.thumbnailImage);
            }

            this.nameTextView.setText(this.user.getName());
            // The click listener is set again on every bind, so a recycled row always acts on the
            // friend it currently shows.
            this.layout.setOnClickListener(view -> handleClick(friend, view));
        }

        private void handleClick(UserProfile friend, View view) {
            // Flips the flag on the shared profile object, then redraws the avatar the same way
            // bind does before notifying the listener.
            this.user.show = !this.user.show;

            if (this.user.show) {
                this.thumbnailImage.setImageDrawable(this.layout.getContext().getResources().getDrawable(R.drawable.ic_selected));
            } else {
                Glide.with(this.layout.getContext()).asBitmap().apply(new RequestOptions().placeholder(this.layout.getContext().getResources().getDrawable(R.drawable.ic_man_user_image_stub))).load(friend.picUrl).into(this.thumbnailImage);
            }

            FriendsAdapter.this.listener.onClick(this.user);
        }
    }
}
