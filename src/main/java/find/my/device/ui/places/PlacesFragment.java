/*
 * Lists the places of the profile received under code 220. onProfileReceived compares the profile
 * id with the stored one to decide whether the places are the user's own, then loads them, and
 * showPlaces swaps in the list the adapter reads. Own rows show a delete icon that asks for
 * confirmation, calls deleteEvent and drops the row on success. Tapping an own row posts that
 * place under 221. The adapter and holder are inner classes that read the fragment's places and
 * own fields directly, so they see every change made by the fragment.
 */
package find.my.device.ui.places;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.data.place.Event;
import find.my.device.events.EventBus;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Places of the profile posted under 220: the user's own places (editable and deletable) or a
 * friend's places.
 */
public class PlacesFragment extends BaseFragment {

    public static final String CLASS_NAME = PlacesFragment.class.getCanonicalName();

    private EventBus eventBus = EventBus.getInstance();
    private ApiManager apiClient = ApiManager.getInstance();
    private String myId;
    private String sign;
    /**
     * Set on each profile received; bind reads it to show the delete icon and to enable the row
     * click.
     */
    private boolean own;
    /**
     * Replaced by showPlaces and indexed by the adapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<Event> places = new ArrayList<>();
    private PlacesAdapter adapter = new PlacesAdapter();
    private TextView emptyTextView;

    @Override
    public final String getFragmentName() {
        return CLASS_NAME;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_places_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_places, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_places_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        emptyTextView = rootView.findViewById(R.id.fragment_places_empty_text_view);
        return rootView;
    }

    // The profile is replayed on every resume, so the list is reloaded after an edit.
    @Override
    public final void onResume() {
        super.onResume();
        eventBus.subscribe(220, this, this::onProfileReceived);
    }

    @Override
    public final void onPause() {
        super.onPause();
        eventBus.unsubscribe(this);
    }

    private void onProfileReceived(Object data) throws Exception {
        UserProfile profile = (UserProfile) data;
        myId = PreferenceStore.getProfileId();
        sign = Signer.sign(myId + "YOUR_SIGN_SALT");
        // False when no profile id is stored or the ids differ; for example, stored "7" and
        // profile "7" make own true.
        own = myId != null && myId.equals(profile.id);
        // Own places come from getMyPlaces with the stored id, others from getUserPlaces with the
        // profile's id; both use the signature of the stored id.
        eventBus.post(100, true);
        (own ? apiClient.api.getMyPlaces(myId, sign) : apiClient.api.getUserPlaces(profile.id, sign))
                .compose(RxSchedulers.<List<Event>>applySchedulers())
                .subscribe(this::showPlaces, this::showError, () -> eventBus.post(100, false));
    }

    private void showPlaces(List<Event> list) {
        // The received list itself is kept, and onDeleted later removes entries from this same
        // list.
        places = list;
        adapter.notifyDataSetChanged();
        // The empty text shows only when the list has no places, and it is rechecked after each
        // delete.
        emptyTextView.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showError(Throwable throwable) {
        // Resets code 100 here because the completion callback does not run after an error;
        // deletePlace also uses this path.
        eventBus.post(100, false);
        Toast.makeText(App.getInstance(), throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private void confirmDelete(Event place) {
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.fragment_places_delete_confirm, place.name))
                .setPositiveButton(R.string.ok, (dialog, which) -> deletePlace(place))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deletePlace(Event place) {
        eventBus.post(100, true);
        // Uses the signature computed in the last onProfileReceived.
        apiClient.api.deleteEvent(place.id, sign)
                .compose(RxSchedulers.<BaseResponse>applySchedulers())
                .subscribe(response -> onDeleted(place, response), this::showError);
    }

    private void onDeleted(Event place, BaseResponse response) {
        eventBus.post(100, false);
        if (Boolean.TRUE.equals(response.success)) {
            // remove matches by equals, then showPlaces redraws the whole list and updates the
            // empty text.
            places.remove(place);
            showPlaces(places);
        } else {
            Toast.makeText(App.getInstance(), response.error, Toast.LENGTH_LONG).show();
        }
    }

    final class PlacesAdapter extends RecyclerView.Adapter<PlaceHolder> {

        @Override
        public int getItemCount() {
            return places.size();
        }

        @Override
        public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlaceHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_place, parent, false));
        }

        @Override
        public void onBindViewHolder(PlaceHolder holder, int position) {
            holder.bind(places.get(position));
        }
    }

    final class PlaceHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView name;
        private TextView description;
        private TextView radius;
        private TextView date;
        private ImageView visibility;
        private ImageView delete;

        PlaceHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_place_image_view);
            name = itemView.findViewById(R.id.item_place_name_text_view);
            description = itemView.findViewById(R.id.item_place_description_text_view);
            radius = itemView.findViewById(R.id.item_place_radius_text_view);
            date = itemView.findViewById(R.id.item_place_date_text_view);
            visibility = itemView.findViewById(R.id.item_place_visibility_image_view);
            delete = itemView.findViewById(R.id.item_place_delete_image_view);
        }

        /**
         * Every listener and visibility is set on each bind because holders are recycled between
         * own and other rows.
         */
        void bind(Event place) {
            Glide.with(itemView.getContext()).asBitmap()
                    .apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                    .load(place.photoUrl).into(image);
            name.setText(place.name);
            description.setText(place.description);
            radius.setText(getString(R.string.fragment_places_radius_label, place.distance));
            // A null startDate shows an empty date; otherwise getStartDate is formatted in the
            // device's short date format.
            date.setText(place.startDate == null ? ""
                    : DateFormat.getDateFormat(itemView.getContext()).format(place.getStartDate()));
            // Only the exact string "1" counts as public; any other value shows the invisible
            // icon.
            visibility.setImageResource("1".equals(place.isPublic) ? R.drawable.ic_visible : R.drawable.ic_invisible);
            delete.setVisibility(own ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(view -> confirmDelete(place));
            // Passing null clears a click listener that a recycled holder may still carry from an
            // own row.
            itemView.setOnClickListener(own ? view -> eventBus.post(221, place) : null);
        }
    }
}
