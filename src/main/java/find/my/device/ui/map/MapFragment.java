/*
 * Runs the map screen: a Google map with clustered markers for friends or events, a horizontal
 * strip of friend thumbnails, and floating buttons for zooming, centering, adding places, sharing
 * and inviting. onCreateView wires every button through RxView, adds a child SupportMapFragment
 * and creates a MapPresenter; onMapReady arrives later and sets up the ClusterManager, the
 * MarkerProvider renderer and the map listeners. onResume starts the presenter, which calls back
 * through the MapContract.MapView methods to draw users, events, alerts and the own-location
 * marker. A request for a friend's live location goes from an info-window click to the presenter,
 * and further requests are blocked by locationPushPending until a reply or a 20-second timer
 * clears it.
 */
package find.my.device.ui.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.cluster.MarkerProvider;
import find.my.device.data.ChatMessage;
import find.my.device.data.LocatedUser;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.dialog.ActionsDialog;
import find.my.device.dialog.InfoDialog;
import find.my.device.service.SyncService;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;

import java.net.URLEncoder;
import java.util.List;

/**
 * Map screen view. It hosts a child map fragment, the friend thumbnail strip and the floating
 * buttons, and it draws whatever MapPresenter pushes through MapContract.MapView. Marker clicks
 * are handled in onInfoWindowClick(Marker).
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, MapContract.MapView {

    /**
     * Returned by getFragmentName as this fragment's name.
     */
    public static final String TAG = MapFragment.class.getCanonicalName();

    private FloatingActionButton mShareLocationButton;
    private FloatingActionButton mInviteFriendButton;
    private FloatingActionButton mFindButton;
    private FloatingActionButton mAddPlaceButton;
    private FloatingActionButton mFindingLocationButton;

    private ConstraintLayout mFriendsLayout;
    private RecyclerView mFriendsRecyclerView;

    private GoogleMap mGoogleMap;
    /**
     * mMyLocationMarker is created by the first live fix in showLocation and only moved
     * afterwards; mLastLocationMarker shows the stored location from onMapReady until that first
     * live fix removes it.
     */
    private Marker mMyLocationMarker;
    private Marker mLastLocationMarker;

    private ImageView mZoomInButton;
    private ImageView mZoomOutButton;
    private ImageView mCenterPositionButton;
    private FrameLayout mapContainer;

    /**
     * Replaced by a new adapter on every showUsers call.
     */
    private ThumbnailAdapter mFriendsAdapter;
    /**
     * Renderer that maps in both directions: focusOnFriend and showUser ask it for the marker of a
     * profile, and onInfoWindowClick asks it for the cluster item behind a clicked marker.
     */
    private MarkerProvider mRenderer;

    private MapContract.Presenter mPresenter;
    private ClusterManager<ClusterItem> mClusterManager;


    private View rootView;
    /**
     * True from showLocationRequestSent until resetPushFlag or showUser clears it; while it is
     * true, info-window clicks on friends show a notice instead of sending another location
     * request.
     */
    private boolean locationPushPending = false;

    @Override
    public void attach(MapContract.Presenter pPresenter) {
        mPresenter = pPresenter;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // Inflate the layout for this fragment
        rootView = pInflater.inflate(R.layout.fragment_map, pContainer, false);

        mapContainer = rootView.findViewById(R.id.fragment_map_container);

        mZoomInButton = rootView.findViewById(R.id.fragment_map_zoom_in_button);
        // RxView emits one item per click and each handler ignores it. These handlers can fire
        // before onMapReady, so the ones that touch the map check for null first.
        RxView.clicks(mZoomInButton).subscribe(this::zoomIn);

        mZoomOutButton = rootView.findViewById(R.id.fragment_map_zoom_out_button);
        RxView.clicks(mZoomOutButton).subscribe(this::zoomOut);

        mCenterPositionButton = rootView.findViewById(R.id.fragment_map_center_position_button);
        RxView.clicks(mCenterPositionButton).subscribe(this::centerOnPosition);

        mAddPlaceButton = rootView.findViewById(R.id.fragment_map_add_place_button);
        RxView.clicks(mAddPlaceButton).subscribe(this::addPlace);

        mShareLocationButton = rootView.findViewById(R.id.fragment_map_share_location_button);
        RxView.clicks(mShareLocationButton).subscribe(this::shareLocation);

        mInviteFriendButton = rootView.findViewById(R.id.fragment_map_invite_friend_button);
        RxView.clicks(mInviteFriendButton).subscribe(this::inviteFriend);

        mFindButton = rootView.findViewById(R.id.fragment_map_find_button);
        RxView.clicks(mFindButton).subscribe(this::findFriend);

        mFindingLocationButton = rootView.findViewById(R.id.fragment_map_finding_location_button);
        RxView.clicks(mFindingLocationButton).subscribe(this::showFeatureUnavailable);

        mFriendsLayout = rootView.findViewById(R.id.fragment_map_friends_layout);
        // The strip starts visible; the presenter hides it through setFriendsListVisible when the
        // events tab is chosen.
        mFriendsLayout.setVisibility(View.VISIBLE);

        mFriendsRecyclerView = rootView.findViewById(R.id.fragment_map_friends_recycler_view);
        mFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(App.getInstance(), LinearLayoutManager.HORIZONTAL, false));

        SupportMapFragment mapFragment;
        // With a stored last location the map opens centered on it at zoom 17; with none it opens
        // at the map's default camera.
        LatLng lastLocation = PreferenceStore.getLastLocation();
        if (lastLocation != null) {
            CameraPosition position = new CameraPosition.Builder().target(lastLocation).zoom(17.0F).build();
            GoogleMapOptions options = new GoogleMapOptions().camera(position);
            mapFragment = SupportMapFragment.newInstance(options);
        } else {
            mapFragment = SupportMapFragment.newInstance();
        }
        getChildFragmentManager().beginTransaction().add(R.id.fragment_map_container, mapFragment).commit();
        // onMapReady runs asynchronously after this, so mGoogleMap, mClusterManager and mRenderer
        // stay null until then.
        mapFragment.getMapAsync(this);

        // This replaces any presenter set through attach. MapPresenter.start later binds
        // itself again through attach(this).
        mPresenter = new MapPresenter(this);

        return rootView;
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_map_title;
    }

    /**
     * Clears the gray overlay that onPause() lays over the map, then starts the presenter's
     * subscriptions.
     */
    @Override
    public void onResume() {
        mapContainer.setForeground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        super.onResume();
        mPresenter.start();
    }

    @Override
    public void onPause() {
        // The gray overlay marks the paused map and onResume clears it; stopping the presenter
        // unsubscribes it from the event bus, so no pushed events reach the view while it is
        // paused.
        mapContainer.setForeground(new ColorDrawable(getResources().getColor(R.color.gray300)));
        super.onPause();
        mPresenter.stop();
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        switch (pRequestCode) {
            // 1001 is the request code sent by startLocating.
            case 1001: {
                int permissionGranted = 0;
                for (int grantResult : pGrantResults) {
                    // The flags are ORed, so one granted permission is enough: results
                    // [PERMISSION_GRANTED (0), PERMISSION_DENIED (-1)] give 1 and friends load;
                    // two denials give 0 and nothing happens.
                    permissionGranted |= grantResult == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                }
                if (permissionGranted != 0) {
                    mPresenter.loadFriends();
                    SyncService.start(App.getInstance());
                }
                break;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap pGoogleMap) {
        // Mark user last known location if any
        mGoogleMap = pGoogleMap;
        LatLng lastLocation = PreferenceStore.getLastLocation();
        if (lastLocation != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_last_location);
            MarkerOptions markerOptions = new MarkerOptions().position(lastLocation);
            markerOptions.icon(icon);
            // The last-location marker sits at the same point the initial camera was centered on
            // in onCreateView.
            mLastLocationMarker = mGoogleMap.addMarker(markerOptions);
        }

        // Show place actions on map clicks
        mGoogleMap.setOnMapLongClickListener(this::showShareMapPointDialog);

        // Set clusters manager
        mClusterManager = new ClusterManager<>(requireActivity(), mGoogleMap);
        // The renderer is built with the same ClusterManager and then set on it, so clustered
        // items are drawn as this renderer's markers.
        mRenderer = new MarkerProvider(requireActivity(), mGoogleMap, mClusterManager);

        // Attach the renderer to the clusters manager
        mClusterManager.setRenderer(mRenderer);

        // Marker clicks go to the ClusterManager, which is itself a marker-click listener and
        // dispatches to clusters and items.
        mGoogleMap.setOnMarkerClickListener(mClusterManager);

        // Re-cluster when the camera stops
        mGoogleMap.setOnCameraIdleListener(this::refreshClusters);

        // Handle info window clicks
        mGoogleMap.setOnInfoWindowClickListener(this);

        // Configure map UI settings
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        // Turns off the map's own toolbar buttons that appear when a marker is tapped.
        uiSettings.setMapToolbarEnabled(false);

        // Set adapter that provides info windows
        MapInfoWindowAdapter infoWindowAdapter = new MapInfoWindowAdapter(mRenderer);
        // Info windows are built from the renderer, so their content comes from the cluster item
        // behind each marker.
        mGoogleMap.setInfoWindowAdapter(infoWindowAdapter);
    }

    /**
     * If either location permission is missing, both are requested and the work continues in
     * onRequestPermissionsResult; otherwise friends load and SyncService starts at once.
     */
    @Override
    public void startLocating() {
        // Require location permission
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
        } else {
            mPresenter.loadFriends();
            SyncService.start(App.getInstance());
        }
    }

    /**
     * Clears all cluster items, including events, and always installs a new thumbnail adapter,
     * even when the map markers are skipped below.
     */
    @Override
    public void showUsers(List<UserProfile> pUsers) {
        mClusterManager.clearItems();

        mFriendsAdapter = new ThumbnailAdapter(pUsers);
        // Tapping a thumbnail flies the map to that friend.
        mFriendsAdapter.onItemClickListener = this::focusOnFriend;
        mFriendsRecyclerView.setAdapter(mFriendsAdapter);

        // Skip markers while the map has no visible bounds
        if (mGoogleMap.getProjection().getVisibleRegion().latLngBounds == null) {
            return;
        }

        for (UserProfile user : pUsers) {
            mClusterManager.addItem(user);
        }

        if (mClusterManager != null) {
            mClusterManager.cluster();
        }
    }

    /**
     * Animates to the friend at zoom 17 and opens their info window right away; if the renderer
     * has no marker for the profile yet, only the camera moves.
     */
    private void focusOnFriend(UserProfile pUserProfile) {
        if (mGoogleMap != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pUserProfile.getPosition(), 17f));
            Marker marker = mRenderer.getMarker(pUserProfile);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void clearMarkers() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
        }
    }

    /**
     * The first fix creates the own-location marker and moves the camera; every later fix only
     * moves the marker, so the camera no longer follows the user.
     */
    @Override
    public void showLocation(Location pLocation) {
        // If map is not attached return immediately
        if (mGoogleMap == null || pLocation == null) {
            return;
        }

        LatLng myLocation = new LatLng(pLocation.getLatitude(), pLocation.getLongitude());
        if (mMyLocationMarker == null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location);
            MarkerOptions markerOptions = new MarkerOptions().position(myLocation);
            markerOptions.icon(icon);
            mMyLocationMarker = mGoogleMap.addMarker(markerOptions);
            if (mLastLocationMarker != null) {
                mLastLocationMarker.remove();
                mLastLocationMarker = null;
                // Replacing the stored-location marker pans without changing zoom, keeping the
                // zoom the map opened with in onCreateView.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
            } else {
                // With no stored location the map started at its default camera, so the first fix
                // also zooms in to 17.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 17f));
            }
        } else {
            mMyLocationMarker.setPosition(myLocation);
        }
    }

    /**
     * Replaces every cluster item, friend markers included, with the events; the friend thumbnail
     * strip is left as it is.
     */
    @Override
    public void showEvents(List<LocatedUser> pEvents) {
        mClusterManager.clearItems();
        // Skip markers while the map has no visible bounds
        if (mGoogleMap.getProjection().getVisibleRegion().latLngBounds == null) {
            return;
        }

        for (LocatedUser user : pEvents) {
            mClusterManager.addItem(user);
        }

        if (mClusterManager != null) {
            mClusterManager.cluster();
        }
    }

    @Override
    public void showEmptyState() {
        // Only the cluster items are cleared; the own-location and last-location markers are not
        // cluster items and stay on the map.
        mClusterManager.clearItems();
    }

    @Override
    public void setFriendsListVisible(boolean pVisible) {
        mFriendsLayout.setVisibility(pVisible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void showLocationRequestSent() {
        locationPushPending = true;
        // After 20000 ms resetPushFlag hides the progress indicator and allows another request,
        // even if no location reply has come.
        new Handler().postDelayed(this::resetPushFlag, 20000);
        // Show start toast
        try {
            // 7_000 is a custom Snackbar duration in milliseconds. getString throws if the
            // fragment is no longer attached, and Snackbar.make throws if rootView has no suitable
            // parent; such errors are only printed.
            Snackbar snackbar = Snackbar.make(
                    rootView,
                    getString(R.string.fragment_map_location_by_push_sent),
                    7_000);
            snackbar.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the Handler's looper 20 seconds after a request was sent; it ends the loading
     * indicator through the presenter.
     */
    private void resetPushFlag() {
        mPresenter.hideProgress();
        locationPushPending = false;
    }

    @Override
    public void showUser(UserProfile pUser) {
        // The flag is cleared at once so the user can ask again. The delayed resetPushFlag from
        // showLocationRequestSent still fires later and hides progress.
        locationPushPending = false;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pUser.getPosition(), 17f);
        // The info window and the snackbar appear only after the camera animation finishes;
        // onCancel does nothing, so an interrupted animation shows neither.
        GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // The 100 ms delay runs the marker lookup after the animation callback has
                // returned.
                new Handler().postDelayed(() -> showUpdatedUser(pUser), 100);
            }

            @Override
            public void onCancel() {
            }

            private void showUpdatedUser(UserProfile pUserProfile) {
                // If the renderer has no marker for this profile, no info window opens but the
                // snackbar still shows.
                Marker marker = mRenderer.getMarker(pUserProfile);
                if (marker != null) {
                    marker.showInfoWindow();
                }
                // Show complete toast
                try {
                    Snackbar snackbar = Snackbar.make(
                            rootView,
                            getString(R.string.fragment_map_location_by_push_updated, pUserProfile.getName()),
                            7_000);
                    snackbar.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        mGoogleMap.animateCamera(update, callback);
    }

    /**
     * Shows the server alert in an InfoDialog; each listener callback either opens a link, sends a
     * support e-mail or forwards a subscription choice to the presenter.
     */
    @Override
    public void showAlert(ChatMessage message) {
        // Display info dialog
        InfoDialog dialog = new InfoDialog();
        dialog.info = message;
        dialog.listener = new InfoDialog.InfoListener() {

            @Override
            public void onDismissed() {
                dialog.dismiss();
            }

            @Override
            public void onRateItAccepted(String pSite) {
                Uri pageUriLink = Uri.parse(pSite);
                Intent intent = new Intent(Intent.ACTION_VIEW, pageUriLink);
                // Each link opens in a new task that is not kept in history; startActivity throws
                // when no activity handles the URI, and that is only printed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRatingSubmitted(String pUri, int pRating) {
                // Ratings below 4 send a support e-mail with the message id, OS release,
                // device model and client id. Values of 4 and above open pUri instead.
                if (pRating < 4) {
                    // E-mail device info
                    String email = MapFragment.this.getString(R.string.support_email);
                    String subject = MapFragment.this.getString(R.string.app_issue_mail_subject);
                    String text = getString(R.string.app_issue_mail_text, message.id, "1.0.2", Build.VERSION.RELEASE, Build.MODEL, App.country);
                    Signer.sendEmail(requireContext(), email, subject, text);
                } else {
                    Uri pageUriLink = Uri.parse(pUri);
                    Intent intent = new Intent(Intent.ACTION_VIEW, pageUriLink);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPrimaryAction() {
                // The primary action is item 0 and the secondary action is item 1 for the
                // presenter's openSubscription.
                mPresenter.openSubscription(0);
            }

            @Override
            public void onSecondaryAction() {
                mPresenter.openSubscription(1);
            }

            @Override
            public void onOkAccepted(String pStore) {
                Uri pageUriLink = Uri.parse(pStore);
                Intent intent = new Intent(Intent.ACTION_VIEW, pageUriLink);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Shown through the parent fragment manager with InfoDialog.TAG as its tag.
        dialog.show(getFragmentManager(), InfoDialog.TAG);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicks on event markers and on non-friend profiles do nothing; only a friend's info
        // window starts a live-location request.
        ClusterItem clusterItem = mRenderer.getClusterItem(marker);
        if (clusterItem instanceof LocatedUser) {
            // Events are ignored
        } else if (clusterItem instanceof UserProfile) {
            UserProfile profile = (UserProfile) clusterItem;
            if (profile.isFriend()) {
                // Hide info window
                marker.hideInfoWindow();
                // Send push to get newest location
                if (locationPushPending) {
                    try {
                        Snackbar snackbar = Snackbar.make(
                                rootView,
                                getString(R.string.fragment_map_location_by_push_is_not_available),
                                7_000);
                        snackbar.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                mPresenter.requestUserLocation(profile);
            }
        }
    }

    /**
     * Re-clusters at once; the camera-idle listener clusters again when the zoom animation ends.
     */
    private void zoomIn(Object v) throws Exception {
        // The map and its cluster manager are null until onMapReady runs
        if (mClusterManager == null) {
            return;
        }
        if (mGoogleMap != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
        mClusterManager.cluster();
    }

    private void zoomOut(Object v) throws Exception {
        // The map and its cluster manager are null until onMapReady runs
        if (mClusterManager == null) {
            return;
        }
        if (mGoogleMap != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
        mClusterManager.cluster();
    }

    /**
     * Pans to the live marker if there is one, else to the stored-location marker, keeping the
     * current zoom; with neither marker nothing happens.
     */
    private void centerOnPosition(Object v) throws Exception {
        // If map is not attached return immediately
        if (mGoogleMap == null) {
            return;
        }

        if (mMyLocationMarker != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mMyLocationMarker.getPosition()));
        } else if (mLastLocationMarker != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mLastLocationMarker.getPosition()));
        }
    }

    /**
     * Uses the live position first, then the stored one; with neither marker no place is added.
     */
    private void addPlace(Object v) throws Exception {
        if (mMyLocationMarker != null) {
            // Add current location as place mark
            mPresenter.addPlace(mMyLocationMarker.getPosition());
        } else if (mLastLocationMarker != null) {
            // Add last location as place mark
            mPresenter.addPlace(mLastLocationMarker.getPosition());
        }
    }

    private void shareLocation(Object v) throws Exception {
        LatLng location;

        if (mMyLocationMarker != null) {
            location = mMyLocationMarker.getPosition();
        } else if (mLastLocationMarker != null) {
            location = mLastLocationMarker.getPosition();
        } else {
            return;
        }

        // %f uses the default locale and prints six decimals, so 55.75 can come out as 55,750000
        // where the locale uses decimal commas. The name is URL-encoded, so it has no raw commas.
        String mapPoint = String.format(
                "http://points.example/showpoint.aspx?id=%s&name=%s&x=%f&y=%f&text=%s",
                PreferenceStore.getProfileId(),
                URLEncoder.encode(PreferenceStore.getProfileName()),
                location.latitude,
                location.longitude,
                "hello");
        // Turning every comma into a dot makes 55,750000 read 55.750000 again before the link is
        // put into the share text.
        mapPoint = getString(R.string.share_map_point, mapPoint.replace(",", "."));
        Signer.shareText(requireContext(), mapPoint);
    }

    private void inviteFriend(Object v) throws Exception {
        mPresenter.inviteFriend();
    }

    private void findFriend(Object v) throws Exception {
        mPresenter.findFriend();
    }

    private void showFeatureUnavailable(Object v) throws Exception {
        Toast.makeText(requireContext(), getString(R.string.feature_is_not_available), Toast.LENGTH_LONG).show();
    }

    /**
     * Set as the camera-idle listener only in onMapReady, after mClusterManager exists.
     */
    private void refreshClusters() {
        mClusterManager.cluster();
    }

    /**
     * Opens the actions dialog for a long-pressed point: one action adds the point as a place
     * through the presenter, the other shares a link with the point's coordinates built the same
     * way as in shareLocation.
     */
    private void showShareMapPointDialog(LatLng pPoint) {
        // Display dialog
        final ActionsDialog dialog = new ActionsDialog();
        dialog.listener = new ActionsDialog.ActionsListener() {
            @Override
            public void onAddEventRequested() {
                dialog.dismiss();
                // Add place mark
                mPresenter.addPlace(pPoint);
            }

            @Override
            public void onShareRequested() {
                dialog.dismiss();
                // Share map point
                String mapPoint = String.format("http://points.example/showpoint.aspx?id=%s&name=%s&x=%f&y=%f&text=%s", PreferenceStore.getProfileId(), URLEncoder.encode(PreferenceStore.getProfileName()), pPoint.latitude, pPoint.longitude, "hello");
                mapPoint = getString(R.string.share_map_point, mapPoint.replace(",", "."));
                Signer.shareText(requireContext(), mapPoint);
            }
        };
        dialog.show(getFragmentManager(), ActionsDialog.TAG);
    }
}
