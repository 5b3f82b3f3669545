/*
 * Adapts a list of users to RecyclerView thumbnail rows. It copies the given list, inflates one
 * item row per view holder and binds each UserProfile's picture, name and battery level. Pictures
 * load through Glide with a stub placeholder, and the battery text gets a green, yellow or red
 * background by its numeric value. Tapping a row passes the user bound to it to
 * onItemClickListener.
 */
package find.my.device.ui.map;

import android.text.TextUtils;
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

public final class ThumbnailAdapter extends RecyclerView.Adapter {

    private List<UserProfile> items;
    /**
     * Package-private and assigned from outside; handleClick calls it without a null check, so it
     * has to be set before any row is tapped.
     */
    OnThumbnailClickListener onItemClickListener;

    public interface OnThumbnailClickListener {
        void onClick(UserProfile user);
    }

    public ThumbnailAdapter(List<UserProfile> items) {
        // The copy keeps later changes to the caller's list from altering the rows without a
        // notify call.
        this.items = new ArrayList<>(items);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_thumbnail, parent, false);

        return new ThumbnailViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder creates only ThumbnailViewHolder instances.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ThumbnailViewHolder) holder).bind(items.get(position));
    }

    /**
     * A non-static inner class, so handleClick can reach the adapter's onItemClickListener.
     */
    public final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ConstraintLayout root;

        private CircleImageView thumbnailImage;
        private TextView nameText;
        private TextView batteryText;

        private UserProfile user;

        public ThumbnailViewHolder(View root) {
            super(root);
            // The cast requires the item layout's root to be a ConstraintLayout.
            this.root = (ConstraintLayout) root;

            thumbnailImage = root.findViewById(R.id.item_user_thumbnail_image);
            nameText = root.findViewById(R.id.item_user_thumbnail_name_text_view);
            batteryText = root.findViewById(R.id.item_user_thumbnail_battery_text_view);
        }

        public void bind(UserProfile user) {
            // Holders are reused, so the user is stored on each bind and a tap always reports the
            // user bound last.
            this.user = user;

            // The stub drawable shows while the picture loads and stays in place if the load
            // fails.
            Glide.with(root.getContext())
                    .asBitmap()
                    .apply(new RequestOptions()
                            .placeholder(root.getContext().getResources().getDrawable(R.drawable.ic_man_user_image_stub))
                    )
                    .load(user.picUrl)
                    .into(thumbnailImage);

            nameText.setText(user.getName());
            nameText.setSelected(true);

            // Thresholds are inclusive: "85" and "70" give green, "45" and "30" yellow, "12" red;
            // text that does not parse, such as "n/a", shows "n/a%" on red from the catch branch.
            if (user.battery != null && !TextUtils.isEmpty(user.battery)) {
                try {
                    int batteryValue = Integer.parseInt(user.battery);

                    batteryText.setText(user.battery + "%");

                    if (batteryValue >= 70) {
                        batteryText.setBackgroundResource(R.drawable.ic_battery_green);
                    } else if (batteryValue >= 30)
                        batteryText.setBackgroundResource(R.drawable.ic_battery_yellow);
                    else
                        batteryText.setBackgroundResource(R.drawable.ic_batter_red);
                } catch (Exception e) {
                    e.printStackTrace();

                    batteryText.setText(user.battery + "%");

                    batteryText.setBackgroundResource(R.drawable.ic_batter_red);
                }
            } else
                {
                    // Clearing both text and background matters because a reused holder would
                    // otherwise keep the previous user's battery display.
                    batteryText.setText(null);
                    batteryText.setBackgroundColor(root.getResources().getColor(android.R.color.transparent));
                }

            // The listener is set again on every bind and reads the stored user when it fires.
            root.setOnClickListener(this::handleClick);
        }

        private void handleClick(View v) {
            onItemClickListener.onClick(user);
        }

        /**
         * Left empty; row taps go through handleClick, which bind registers on the row.
         */
        @Override public void onClick(View v) {

        }
    }
}
