/*
 * Shows one user's profile on a map, with a bottom sheet of actions, as the view side of a
 * presenter contract. onCreateView binds the views, adds a map fragment and creates a
 * ProfilePresenter. onMapReady stores the map and starts the presenter, and onPause stops it. The
 * presenter then drives the screen through the contract methods: showProfile fills the sheet and
 * wires each button back to a presenter call, and each dialog forwards its Yes answer to the
 * presenter. Live tracking, history paging and the blurred snapshot overlay all draw on the one
 * shared map, and state shared across calls lives in fields. That state is the tracked path, the
 * pulse animator and circle, the history index and two flags.
 */
package find.my.device.ui.user;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.jakewharton.rxbinding2.view.RxView;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.wasabeef.blurry.Blurry;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.ui.BaseFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UserFragment extends BaseFragment implements OnMapReadyCallback, MapContract.MapView {

    /**
     * Canonical class name, returned by getFragmentName as this screen's identifier.
     */
    public static final String FRAGMENT_NAME = UserFragment.class.getCanonicalName();

    /**
     * Target of every button, dialog and timer callback; it must be non-null by the time
     * onMapReady or onPause runs.
     */
    private MapContract.MapPresenter presenter;
    private View rootView;
    /**
     * Null until onMapReady. showProfileMarker and startLiveTracking check for that; the other
     * drawing methods expect it to be set already.
     */
    private GoogleMap map;
    private FrameLayout mapContainer;
    private TextView locationUnavailableText;
    private ImageView mapSnapshotImage;
    /**
     * Live-tracking fixes in arrival order. addMarker appends to it and redraws the whole path
     * from it, and startLiveTracking empties it.
     */
    private List<UserProfile> trackedLocations = new ArrayList<>();

    private ClusterManager<ClusterItem> clusterManager;
    private Marker profileMarker;
    /**
     * The timer and the animator are kept so that stopLiveTracking, and for the animator the next
     * addMarker, can cancel them.
     */
    private CountDownTimer liveTrackingTimer;
    private ValueAnimator pulseAnimator;
    /**
     * Created by the first pulse frame and re-centred on later fixes. stopLiveTracking removes and
     * nulls it, so the next pulse creates a fresh one.
     */
    private Circle accuracyCircle;

    private ConstraintLayout bottomSheetLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    private CircleImageView userImage;
    private TextView nameText;
    private TextView subscriptionText;
    private TextView statusText;
    private TextView updatedTimeText;
    private ConstraintLayout updateLocationLayout;
    private ConstraintLayout liveTrackingLayout;
    private ConstraintLayout routeLayout;
    private ConstraintLayout messagingLayout;
    private ConstraintLayout placesLayout;
    private ConstraintLayout historyLayout;
    private TextView addDeleteText;
    private ConstraintLayout addDeleteLayout;
    private TextView blockUnblockText;
    private ConstraintLayout blockUnblockLayout;
    private ConstraintLayout liveTrackingControls;
    private TextView liveTrackingTimerText;
    private TextView liveTrackingStopText;
    private ConstraintLayout historyControls;
    private TextView historyDateText;
    private ImageView historyLeftArrow;
    private ImageView historyRightArrow;

    /**
     * Package-private so that UserSheetCallback can rotate it while the sheet slides.
     */
    ImageView upDownArrow;

    /**
     * Position in the ascending day list built by showHistory; the arrow handlers keep it between
     * 0 and size - 1.
     */
    private int historyIndex = 0;

    /**
     * Last state requested through setSheetExpanded; the arrow toggles from this value, not from
     * the behavior's state.
     */
    private boolean sheetExpanded = false;
    private boolean locationUpdateSent = false;

    @Override
    public final void attach(MapContract.MapPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getFragmentName() {
        return FRAGMENT_NAME;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_user_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        mapContainer = rootView.findViewById(R.id.fragment_user_map_container);
        locationUnavailableText = rootView.findViewById(R.id.fragment_user_location_unavailable_text_view);
        mapSnapshotImage = rootView.findViewById(R.id.fragment_user_map_snapshot_image_view);

        upDownArrow = rootView.findViewById(R.id.fragment_user_up_down_bottom_image_view);
        bottomSheetLayout = rootView.findViewById(R.id.fragment_user_bottom_sheet_layout);
        // BottomSheetBehavior.from throws unless the inflated layout attaches a bottom sheet
        // behavior to this view.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);

        userImage = rootView.findViewById(R.id.fragment_user_image_view);
        nameText = rootView.findViewById(R.id.fragment_user_name_text_view);
        subscriptionText = rootView.findViewById(R.id.fragment_user_subscription_type_text_view);
        statusText = rootView.findViewById(R.id.fragment_user_status_text_view);
        updateLocationLayout = rootView.findViewById(R.id.fragment_user_update_location_layout);
        updatedTimeText = rootView.findViewById(R.id.fragment_user_updated_time_text_view);
        liveTrackingLayout = rootView.findViewById(R.id.fragment_user_live_tracking_layout);
        routeLayout = rootView.findViewById(R.id.fragment_user_route_layout);
        messagingLayout = rootView.findViewById(R.id.fragment_user_messaging_layout);
        placesLayout = rootView.findViewById(R.id.fragment_user_places_layout);
        historyLayout = rootView.findViewById(R.id.fragment_user_history_layout);
        addDeleteText = rootView.findViewById(R.id.fragment_user_add_delete_text_view);
        addDeleteLayout = rootView.findViewById(R.id.fragment_user_add_delete_layout);
        blockUnblockText = rootView.findViewById(R.id.fragment_user_block_unblock_text_view);
        blockUnblockLayout = rootView.findViewById(R.id.fragment_user_block_unblock_layout);
        liveTrackingControls = rootView.findViewById(R.id.fragment_user_live_tracking_controls_layout);
        liveTrackingTimerText = rootView.findViewById(R.id.fragment_user_live_tracking_timer_text_view);
        liveTrackingStopText = rootView.findViewById(R.id.fragment_user_live_tracking_stop_text_view);
        historyControls = rootView.findViewById(R.id.fragment_user_history_controls_layout);
        historyDateText = rootView.findViewById(R.id.fragment_user_history_date_text_view);
        historyLeftArrow = rootView.findViewById(R.id.fragment_user_history_left_image_view);
        historyRightArrow = rootView.findViewById(R.id.fragment_user_history_right_image_view);

        // The map lives in a child fragment inside the container. getMapAsync delivers onMapReady
        // later on the main thread, after this method has assigned the presenter, so the presenter
        // is set when that callback starts it.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.fragment_user_map_container, mapFragment).commit();
        mapFragment.getMapAsync(this);

        // The presenter created here replaces any one passed to attach earlier.
        presenter = new ProfilePresenter(this);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Paired with the presenter.start call in onMapReady; onResume adds nothing of its own.
        presenter.stop();
    }

    @Override
    public final void showProfile(UserProfile profile) {
        // Hides the blurred snapshot overlay. showProfileMarker at the end may show it again after
        // a delay, when the profile has no position.
        updateMapSnapshot(false);

        // Click streams for the sheet's buttons, each routed to a handler below that forwards to
        // the presenter. These subscriptions are made every time showProfile runs.
        RxView.clicks(upDownArrow)
                .subscribe(this::onArrowClicked);

        // Keeps sheetExpanded and the arrow in step when the user drags the sheet.
        bottomSheetBehavior.setBottomSheetCallback(new UserSheetCallback(this));

        RxView.clicks(updateLocationLayout)
                .subscribe(this::onLocationUpdateClicked);

        RxView.clicks(liveTrackingLayout)
                .subscribe(this::onLiveTrackingClicked);

        RxView.clicks(liveTrackingStopText)
                .subscribe(this::onLiveTrackingStopClicked);

        RxView.clicks(routeLayout)
                .subscribe(this::onRouteClicked);

        RxView.clicks(messagingLayout)
                .subscribe(this::onMessagingClicked);

        RxView.clicks(placesLayout)
                .subscribe(this::onPlacesClicked);

        RxView.clicks(historyLayout)
                .subscribe(this::onHistoryClicked);

        RxView.clicks(addDeleteLayout)
                .subscribe(this::onAddDeleteClicked);

        RxView.clicks(blockUnblockLayout)
                .subscribe(this::onBlockClicked);

        // A newly shown profile has no pending location update, so the update button will request
        // again.
        locationUpdateSent = false;

        // Loads profile.picUrl as a bitmap into the round image, showing the stub drawable until
        // it arrives.
        Glide.with(rootView.getContext())
                .asBitmap()
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_man_user_image_stub))
                .load(profile.picUrl)
                .into(userImage);
        nameText.setText(profile.getName());

        // premiumLevel indexes the subscription_type array directly, so it must lie within that
        // array. Levels 3, 4 and 5 get a visible badge; for example, 4 shows white text on the
        // gray border. Any other level still sets the text but hides the badge.
        int premiumLevel = profile.getPremiumLevel();
        subscriptionText.setText(getResources().getStringArray(R.array.subscription_type)[premiumLevel]);
        subscriptionText.setVisibility(View.VISIBLE);
        switch (premiumLevel) {
            case 3:
                subscriptionText.setTextColor(getResources().getColor(R.color.gray500));
                subscriptionText.setBackgroundResource(R.drawable.rounded_cyan_border_1dp_background);
                break;
            case 4:
                subscriptionText.setTextColor(getResources().getColor(R.color.white));
                subscriptionText.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
                break;
            case 5:
                subscriptionText.setTextColor(getResources().getColor(R.color.white));
                subscriptionText.setBackgroundResource(R.drawable.rounded_green_border_1dp_background);
                break;
            default:
                subscriptionText.setVisibility(View.GONE);
                break;
        }

        statusText.setText(profile.getStatus());
        updatedTimeText.setText(getString(R.string.fragment_user_updated_time, profile.getRelativeLastTime()));

        // The five social rows appear unless the id equals "10", contains "D", or equals the
        // stored profile id; in those cases all five are hidden. When shown, the labels mirror the
        // current state. A friend gets the red delete label and a non-friend the black add label,
        // and a blocked profile gets unblock.
        if (!profile.id.equals("10") && !profile.id.contains("D") && !profile.id.equals(PreferenceStore.getProfileId())) {
            messagingLayout.setVisibility(View.VISIBLE);
            placesLayout.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.VISIBLE);
            addDeleteLayout.setVisibility(View.VISIBLE);
            blockUnblockLayout.setVisibility(View.VISIBLE);
            if (profile.isFriend()) {
                addDeleteText.setText(R.string.fragment_user_delete_label);
                addDeleteText.setTextColor(getResources().getColor(R.color.red400));
            } else {
                addDeleteText.setText(R.string.fragment_user_add_label);
                addDeleteText.setTextColor(getResources().getColor(R.color.black));
            }
            if (profile.isBlocked()) {
                blockUnblockText.setText(R.string.fragment_user_unblock_label);
            } else {
                blockUnblockText.setText(R.string.fragment_user_block_label);
            }
        } else {
            messagingLayout.setVisibility(View.GONE);
            placesLayout.setVisibility(View.GONE);
            historyLayout.setVisibility(View.GONE);
            addDeleteLayout.setVisibility(View.GONE);
            blockUnblockLayout.setVisibility(View.GONE);
        }

        // Drawn last, after the sheet is filled; it does nothing while the map is not ready.
        showProfileMarker(profile);
    }

    @Override
    public final void showLoadError(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void showProfileMarker(UserProfile profile) {
        // Returns silently before onMapReady has stored the map.
        if (map == null) {
            return;
        }

        // Removes every marker, polyline and circle drawn before, whether from history, live
        // tracking or an earlier profile.
        map.clear();

        LatLng markerLatLng = profile.getPosition();

        BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);

        // A position of exactly (0, 0) counts as no position. If a last location is stored, the
        // camera jumps there at zoom 17 and the blurred snapshot with the unavailable text
        // replaces the marker. If none is stored, execution falls through and a marker is placed
        // at (0, 0).
        if (markerLatLng.latitude == 0 && markerLatLng.longitude == 0 && PreferenceStore.getLastLocation() != null) {
            LatLng currentLocation = PreferenceStore.getLastLocation();
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(currentLocation, 17f);
            map.moveCamera(update);

            updateMapSnapshot(true);

            return;
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .position(markerLatLng);
        markerOptions.icon(iconDescriptor);
        // Kept in profileMarker; the camera then animates, rather than jumps, to it at zoom 17.
        profileMarker = map.addMarker(markerOptions);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(markerLatLng, 17f);
        map.animateCamera(update);
    }

    @Override
    public final void setLocationUpdateSent(boolean sent) {
        // While the flag is true, the update button and onRefreshRequested show the already-sent message
        // instead of requesting again. showProfile and showLocationUpdateError clear it.
        locationUpdateSent = sent;
        setSheetExpanded(false);
    }

    @Override
    public final void confirmStartHistory(String text) {
        // Only Yes calls presenter.startHistory; No leaves everything unchanged.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.fragment_user_need_to_start_history_warning, text))
                .setMessage(R.string.fragment_user_need_to_start_history_are_you_sure)
                .setPositiveButton(R.string.yes, this::onStartHistoryConfirmed)
                .setNegativeButton(R.string.no, UserFragment::onCancelStartHistory)
                .create()
                .show();
    }

    private void onStartHistoryConfirmed(DialogInterface dialog, int which) {
        presenter.startHistory();
    }

    /**
     * Empty listener; the dialog dismisses itself after either button is pressed.
     */
    private static void onCancelStartHistory(DialogInterface dialog, int which) {
        //Do nothing
    }

    @Override
    public final void showHistory(List<UserProfile> places) {
        // Clears the overlay and collapses the sheet. Collapsing does not end history, because
        // setSheetExpanded ends it only when expanding.
        updateMapSnapshot(false);
        setSheetExpanded(false);

        // Collects one Date per calendar day. The first place seen on a day supplies that day's
        // Date, and later places on the same day are skipped by the formatted-string check. For
        // example, places on day B, day A, day B yield two entries, sorted into [A, B].
        List<String> dateList = new ArrayList<>();
        List<Date> sortedDateList = new ArrayList<>();
        DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        for (UserProfile place : places) {
            String dateString = simpleDateFormat.format(place.getAdjustedLastTime());
            if (!dateList.contains(dateString)) {
                dateList.add(dateString);
                sortedDateList.add(place.getAdjustedLastTime());
            }
        }
        Collections.sort(sortedDateList);

        DateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yy");
        // Starts on the newest day, the last after the ascending sort. places is expected to be
        // non-empty: with none, the index would be -1 and get would throw.
        historyIndex = sortedDateList.size() - 1;
        historyControls.setVisibility(View.VISIBLE);
        historyDateText.setText(dateFormat.format(sortedDateList.get(historyIndex)));
        showHistoryForDate(places, sortedDateList.get(historyIndex));

        // Each arrow handler captures this call's sorted days and places, so paging stays within
        // the history shown here.
        RxView.clicks(historyLeftArrow)
                .subscribe(o -> showPreviousDate(dateFormat, sortedDateList, places, o));
        RxView.clicks(historyRightArrow)
                .subscribe(o -> showNextDate(sortedDateList, dateFormat, places, o));
    }

    private void showPreviousDate(DateFormat dateFormat, List<Date> sortedDateList, List<UserProfile> places, Object o) throws Exception {
        // Stops at the oldest day, index 0; further clicks change nothing.
        if (historyIndex > 0) {
            historyIndex--;
            historyDateText.setText(dateFormat.format(sortedDateList.get(historyIndex)));
            showHistoryForDate(places, sortedDateList.get(historyIndex));
        }
    }

    private void showNextDate(List<Date> sortedDateList, DateFormat dateFormat, List<UserProfile> places, Object o) throws Exception {
        // Stops at the newest day, index size - 1; further clicks change nothing.
        if (historyIndex < sortedDateList.size() - 1) {
            historyIndex++;
            historyDateText.setText(dateFormat.format(sortedDateList.get(historyIndex)));
            showHistoryForDate(places, sortedDateList.get(historyIndex));
        }
    }

    @Override
    public final void showMessage(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showHistoryEmpty() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_user_need_history_empty), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void setSheetExpanded(boolean expanded) {
        // Records the requested state and moves the sheet. UserSheetCallback calls back here once
        // the sheet settles, which sets the same state again.
        sheetExpanded = expanded;
        bottomSheetBehavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);

        // Expanding the sheet while history is shown ends the history view: the controls are
        // hidden and the presenter is told. Collapsing leaves history in place.
        if (expanded && historyControls.getVisibility() == View.VISIBLE) {
            historyControls.setVisibility(View.GONE);
            presenter.onHistoryClosed();
        }
    }

    @Override
    public final void showLocationUpdateError() {
        // Clears the pending flag so that the user can request an update again.
        locationUpdateSent = false;
        try {
            // display duration in milliseconds
            Snackbar snackbar = Snackbar.make(getView(), getString(R.string.fragment_user_location_update_error), 7000);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void confirmDeleteFriend(String text) {
        // Confirmation before deleting, with the given text in the question. Only Yes calls
        // removeFriend.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.fragment_user_delete_warning))
                .setMessage(getString(R.string.fragment_user_delete_are_you_sure, text))
                .setPositiveButton(R.string.yes, this::onDeleteConfirmed)
                .setNegativeButton(R.string.no, UserFragment::onCancelDelete)
                .create()
                .show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        presenter.removeFriend();
    }

    private static void onCancelDelete(DialogInterface dialog, int which) {
        //Do nothing
    }

    @Override
    public final void showFriendDeleted() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_user_deleted), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void confirmAddFriend(String text) {
        // Confirmation before adding, with the given text in the question. Only Yes calls addFriend.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.fragment_user_add_warning))
                .setMessage(getString(R.string.fragment_user_add_are_you_sure, text))
                .setPositiveButton(R.string.yes, this::onAddConfirmed)
                .setNegativeButton(R.string.no, UserFragment::onCancelAdd)
                .create()
                .show();
    }

    private void onAddConfirmed(DialogInterface dialog, int which) {
        presenter.addFriend();
    }

    private static void onCancelAdd(DialogInterface dialog, int which) {
        //Do nothing
    }

    @Override
    public final void showFriendAdded() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_user_added), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showNotFriend() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_user_is_not_friend), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onRefreshRequested() {
        // Follows the same pending-request rule as onLocationUpdateClicked.
        if (!locationUpdateSent) {
            presenter.requestLocationUpdate();
        } else {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_user_location_update_already_sent), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void openDirections(double latitude, double longitude) {
        // %s renders each double through its toString, so decimals use a dot in every locale;
        // latitude 52.5 and longitude 13.4 give daddr=52.5,13.4.
        String uri = String.format("http://maps.google.com/maps?daddr=%s,%s", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    @Override
    public final void showRouteError() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_user_route_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showPhoneUpdateUnavailable() {
        Toast.makeText(requireContext(), getString(R.string.feature_is_not_available), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showEmailUpdateUnavailable() {
        Toast.makeText(requireContext(), getString(R.string.feature_is_not_available), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void startLiveTracking() {
        // Clears the map and the stored path so that the tracked route starts fresh.
        if (map != null) {
            map.clear();
        }
        setSheetExpanded(false);
        trackedLocations.clear();

        // Runs for 60 seconds and ticks every second. On finish it asks the presenter to turn
        // tracking off, the same call the stop button makes.
        liveTrackingTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // getString throws once the fragment is detached mid-countdown; the catch
                    // keeps later ticks and onFinish running.
                    liveTrackingTimerText.setText(getString(R.string.fragment_user_live_tracking_timer_label, String.valueOf(millisUntilFinished / 1000)));
                    // poll the live location every 5 seconds
                    if ((millisUntilFinished / 1000) % 5 == 0) {
                        // Remaining time is truncated to whole seconds. For example, 45000 ms
                        // gives 45, and 45 % 5 == 0, so the profile reloads; 44999 ms gives 44, so
                        // nothing happens.
                        presenter.loadProfile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                presenter.setTracking(false);
            }
        };

        liveTrackingControls.setVisibility(View.VISIBLE);
        liveTrackingTimer.start();
    }

    @Override
    public final void stopLiveTracking() {
        // Each part is null-checked because stopping can come before any timer, animation or
        // circle exists. The circle is also nulled so that the next pulse builds a new one.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        if (liveTrackingTimer != null) {
            liveTrackingTimer.cancel();
        }
        if (accuracyCircle != null) {
            accuracyCircle.remove();
            accuracyCircle = null;
        }

        liveTrackingControls.setVisibility(View.GONE);
    }

    @Override
    public final void addMarker(UserProfile place) {
        // Every call re-adds markers for the whole path in order, joining each marker to the
        // previous one by a polyline, with its time of day as the title. With three stored fixes,
        // this adds three markers and two line segments. map must already be set.
        trackedLocations.add(place);
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Marker lastMarker = null;
        Marker marker = null;
        for (int i = 0; i < trackedLocations.size(); i++) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(trackedLocations.get(i).getPosition());
            markerOptions.title(dateFormat.format(trackedLocations.get(i).getAdjustedLastTime()));
            marker = map.addMarker(markerOptions);
            if (lastMarker != null) {
                LatLng lastLatLng = lastMarker.getPosition();
                LatLng latLng = marker.getPosition();
                map.addPolyline(new PolylineOptions()
                        .add(lastLatLng, latLng));
            }
            lastMarker = marker;
        }

        if (marker != null) {
            // The camera follows the newest fix and the pulse restarts there. The old animator is
            // cancelled and an existing circle is moved, so only one pulse runs at a time.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17f));
            final LatLng markerLatLng = marker.getPosition();
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
            }
            if (accuracyCircle != null) {
                accuracyCircle.setCenter(markerLatLng);
            }
            // The animated value runs from 0 to 50 over 1000 ms and restarts endlessly until
            // stopLiveTracking or the next update cancels it.
            pulseAnimator = ValueAnimator.ofFloat(0f, 50f);
            pulseAnimator.setDuration(1000);
            pulseAnimator.addUpdateListener(animation -> onPulseUpdate(markerLatLng, animation));
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
            pulseAnimator.start();

            // MediaPlayer.create returns null when the sound cannot be prepared, hence the check;
            // the player is stopped once the beep completes.
            MediaPlayer mediaPlayer = MediaPlayer.create(requireContext(), R.raw.live_tracking_beep);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(MediaPlayer::stop);
                mediaPlayer.start();
            }
        }
    }

    @Override
    public final void showPurchaseLock() {
        // Yes opens the purchase web page; No does nothing.
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.purchase_lock_label)
                .setPositiveButton(R.string.purchase_lock_go_link_label, this::onPurchaseLinkConfirmed)
                .setNegativeButton(R.string.no, UserFragment::onCancelPurchaseLock)
                .create()
                .show();
    }

    private void onPurchaseLinkConfirmed(DialogInterface dialog, int which) {
        Uri webpage = Uri.parse(getString(R.string.purchase_lock_web_link));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // NO_HISTORY keeps the browser activity off the back stack once it is left, and
        // NEW_DOCUMENT together with MULTIPLE_TASK opens it as a separate task each time.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        browserIntent.addFlags(flags);
        // startActivity throws, for example ActivityNotFoundException, when nothing can handle the
        // link; that is caught and printed.
        try {
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onCancelPurchaseLock(DialogInterface dialog, int which) {
        //Do nothing
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // From now on, marker clicks on this map go to clusterManager.
        clusterManager = new ClusterManager<>(requireActivity(), map);
        map.setOnMarkerClickListener(clusterManager);

        // The presenter starts only here, so profile loading begins once the map can draw.
        presenter.start();
    }

    /**
     * Toggles from the last requested state, not from the current position of the sheet.
     */
    private void onArrowClicked(Object o) throws Exception {
        setSheetExpanded(!sheetExpanded);
    }

    private void onLocationUpdateClicked(Object o) throws Exception {
        if (!locationUpdateSent) {
            presenter.requestLocationUpdate();
        } else {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_user_location_update_already_sent), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A second tap while tracking shows the already-sent message instead of restarting the timer.
     */
    private void onLiveTrackingClicked(Object o) throws Exception {
        if (!presenter.isLiveTracking()) {
            presenter.setTracking(true);
        } else {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_user_location_update_already_sent), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignored unless tracking is currently on.
     */
    private void onLiveTrackingStopClicked(Object o) throws Exception {
        if (presenter.isLiveTracking()) {
            presenter.setTracking(false);
        }
    }

    private void onRouteClicked(Object o) throws Exception {
        presenter.openRoute();
    }

    private void onMessagingClicked(Object o) throws Exception {
        presenter.openChat();
    }

    private void onPlacesClicked(Object o) throws Exception {
        presenter.openPlaces();
    }

    private void onHistoryClicked(Object o) throws Exception {
        presenter.loadHistory();
    }

    private void onAddDeleteClicked(Object o) throws Exception {
        presenter.confirmAddOrDelete();
    }

    private void onBlockClicked(Object o) throws Exception {
        presenter.toggleBlock();
    }

    /**
     * true: after 500 ms a map snapshot is taken and shown blurred under the unavailable text,
     * which gives the camera move issued just before time to render. false: both overlay views are
     * hidden at once.
     */
    private void updateMapSnapshot(boolean needDelay) {
        if (needDelay) {
            new Handler().postDelayed(this::takeSnapshot, 500);
        } else {
            locationUnavailableText.setVisibility(View.GONE);
            mapSnapshotImage.setVisibility(View.GONE);
        }
    }

    private void takeSnapshot() {
        GoogleMap.SnapshotReadyCallback callback = this::showSnapshot;
        // The bitmap arrives asynchronously in showSnapshot. map is set here because the only
        // delayed caller, showProfileMarker, has already passed its null check.
        map.snapshot(callback);
    }

    /**
     * The raw bitmap is shown first and replaced by its blurred copy, made inline (not
     * asynchronously).
     */
    private void showSnapshot(Bitmap bitmap) {
        locationUnavailableText.setVisibility(View.VISIBLE);
        mapSnapshotImage.setVisibility(View.VISIBLE);
        mapSnapshotImage.setImageBitmap(bitmap);
        Blurry.with(requireContext()).radius(10).sampling(2).from(bitmap).into(mapSnapshotImage);
    }

    /**
     * Clears the map and draws only the places whose day string matches the chosen date, in list
     * order, with each joined to the previous same-day marker. For day A among places [A 09:00, B,
     * A 10:00], two markers and one line appear.
     */
    private void showHistoryForDate(List<UserProfile> places, Date date) {
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

        map.clear();
        Marker lastMarker = null;
        for (int i = 0; i < places.size(); i++) {
            if (dateFormat.format(places.get(i).getAdjustedLastTime()).equals(dateFormat.format(date))) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(places.get(i).getPosition());
                markerOptions.title(simpleDateFormat.format(places.get(i).getAdjustedLastTime()));
                Marker marker = map.addMarker(markerOptions);
                if (lastMarker != null) {
                    LatLng lastLatLng = lastMarker.getPosition();
                    LatLng latLng = marker.getPosition();
                    map.addPolyline(new PolylineOptions()
                            .add(lastLatLng, latLng));
                }
                lastMarker = marker;
            }
        }
    }

    /**
     * The first frame after a stop creates the red circle at latLng with the current radius. Later
     * frames only change its radius, which grows from 0 to 50 metres in each cycle.
     */
    private void onPulseUpdate(LatLng latLng, ValueAnimator animation) {
        if (accuracyCircle != null) {
            double radius = ((Float) animation.getAnimatedValue()).floatValue();
            accuracyCircle.setRadius(radius);
        } else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(((Float) animation.getAnimatedValue()).floatValue())
                    .strokeWidth(2.0f)
                    .strokeColor(getResources().getColor(R.color.red400))
                    .fillColor(getResources().getColor(R.color.red400_alpha));
            accuracyCircle = map.addCircle(circleOptions);
        }
    }
}
