/*
 * Runs the screen for editing a saved place. It shows a map with a draggable marker and a radius
 * circle, and a bottom sheet with the radius slider, image, name, description, visibility toggle
 * and tracked-user chips. onCreateView wires the views, adds a map fragment and starts a
 * FollowPresenter. That presenter receives user actions through EditPlaceView and calls back into
 * this fragment's display methods. The slider and marker drags change the shared fields marker and
 * radius, redrawCircle draws them, and onSaveClicked reads them.
 */
package find.my.device.ui.follow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.data.place.Event;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;
import find.my.device.views.UsersChipGroup;

import java.io.File;
import java.util.List;

public class EditPlaceFragment extends BaseFragment implements OnMapReadyCallback, EditPlaceContract.EditPlacePresenter {

    public static final String TAG = EditPlaceFragment.class.getCanonicalName();

    /**
     * Circle radius in meters, kept at seek bar progress plus 100, so the slider allows 100 to
     * 1000. It starts at 250 once onCreateView sets progress 150.
     */
    int radius;
    /**
     * Set only in showPlace or by a drag, and only while the map exists. It stays null until a
     * place is shown, which makes onSaveClicked do nothing.
     */
    Marker marker;
    /**
     * The one circle currently drawn; redrawCircle removes it before adding a replacement.
     */
    private Circle circle;

    private View rootView;
    private GoogleMap map;
    private EditPlaceContract.EditPlaceView presenter;

    private FrameLayout mapContainer;
    private ConstraintLayout bottomSheetLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    ImageView upDownImage;
    ConstraintLayout radiusControlsLayout;
    TextView radiusText;
    SeekBar radiusSeekBar;
    private ConstraintLayout visibilityLayout;
    private ImageView visibilityImage;
    private UsersChipGroup usersChipGroup;
    private ImageView placeImage;
    private TextView pickImageText;
    private EditText nameEdit;
    private EditText descriptionEdit;

    /**
     * Mirrors the sheet state. It is set by setSheetExpanded, which the sheet callback also calls
     * when the user drags the sheet fully open or closed.
     */
    private boolean expanded = false;

    @Override
    public final int getTitleRes() {
        return R.string.fragment_edit_place_title;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_place, container, false);

        mapContainer = rootView.findViewById(R.id.fragment_edit_place_map_container);

        bottomSheetLayout = rootView.findViewById(R.id.fragment_edit_place_bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View sheet, int newState) {
                // Only the two settled states update the flag; dragging and settling states in
                // between leave it unchanged.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setSheetExpanded(true);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setSheetExpanded(false);
                }
            }

            @Override
            public void onSlide(View sheet, float slideOffset) {
                // Rotates the arrow with the sheet: offset 0 when collapsed gives 0 degrees, and 1
                // when expanded gives 180.
                upDownImage.setRotation(slideOffset * 180f);
            }
        });
        upDownImage = rootView.findViewById(R.id.fragment_edit_place_up_down_bottom_image_view);
        RxView.clicks(upDownImage).subscribe(this::onUpDownClicked);
        // expanded starts false, so this opens the sheet 1.5 seconds after the view is built.
        new Handler().postDelayed(this::toggleBottomSheet, 1500);

        radiusControlsLayout = rootView.findViewById(R.id.fragment_edit_place_radius_controls_layout);
        radiusText = rootView.findViewById(R.id.fragment_edit_place_radius_current_text_view);
        radiusSeekBar = rootView.findViewById(R.id.fragment_edit_place_radius_seek_bar);
        // The listener is set before setMax and setProgress below, so setProgress(150) fires it
        // and sets radius and its label.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 150 gives radius 250, and progress 900 gives 1000.
                radius = radiusSeekBar.getProgress() + 100;
                radiusText.setText(getString(R.string.fragment_edit_place_radius_current_label, String.valueOf(radius)));
                // Before a marker exists this draws nothing.
                redrawCircle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                radiusControlsLayout.setAlpha(1f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                radiusControlsLayout.setAlpha(0.6f);
            }
        });
        // A maximum of 900 plus the offset of 100 caps the radius at 1000.
        radiusSeekBar.setMax(900);
        radiusSeekBar.setProgress(150);
        // The controls stay dimmed except while the user drags the bar.
        radiusControlsLayout.setAlpha(0.6f);

        usersChipGroup = rootView.findViewById(R.id.fragment_edit_place_tracked_users_chip_group);

        placeImage = rootView.findViewById(R.id.fragment_edit_place_image_view);
        pickImageText = rootView.findViewById(R.id.fragment_edit_place_pick_image_text_view);
        RxView.clicks(pickImageText).subscribe(this::onPickImageClicked);
        nameEdit = rootView.findViewById(R.id.fragment_edit_place_name_edit_text);
        descriptionEdit = rootView.findViewById(R.id.fragment_edit_place_description_edit_text);

        visibilityLayout = rootView.findViewById(R.id.fragment_edit_place_visibility_layout);
        visibilityImage = rootView.findViewById(R.id.fragment_edit_place_visibility_image_view);
        RxView.clicks(visibilityLayout).subscribe(this::onVisibilityClicked);

        // The map arrives asynchronously; until onMapReady stores it, showPlace skips the marker,
        // circle and camera.
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_edit_place_map_container, supportMapFragment)
                .commit();
        supportMapFragment.getMapAsync(this);

        // The presenter is started right away, before the map is ready, so any showPlace it
        // triggers before onMapReady fills only the form.
        presenter = new FollowPresenter(this);
        presenter.start();

        return rootView;
    }

    @Override
    public final void attach(EditPlaceContract.EditPlaceView presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // presenter is set, because onCreateView runs before onResume.
        presenter.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops the presenter on every pause; resuming calls presenter.onResume, not start.
        presenter.stop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or a result other than RESULT_OK, leaves the screen unchanged.
        super.onActivityResult(requestCode, resultCode, intent);

        // 3413: photo taken with the camera, 3414: image picked from the gallery
        if (requestCode == 3413 && resultCode == Activity.RESULT_OK) {
            Bundle extras = intent.getExtras();
            // The camera returns its picture as a Bitmap under the "data" extra. A missing bundle
            // or picture ends handling silently.
            if (extras == null) {
                return;
            }
            if (extras.get("data") == null) {
                return;
            }

            Bitmap imageBitmap = (Bitmap) extras.get("data");

            // Writes the bitmap to a file through Signer.saveBitmap, with 100 here and 50 for
            // gallery images, and passes the file path to the presenter.
            File image = Signer.saveBitmap(requireContext(), imageBitmap, 100);
            presenter.onImagePicked(image.getPath());
        } else if (requestCode == 3414 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = intent.getData();
            Bitmap bitmap;
            try {
                // Any exception while decoding the chosen URI is shown as a toast and stops
                // handling, so nothing is forwarded.
                bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), imageUri);
            } catch (Exception e) {
                e.printStackTrace();
                showError(e.getLocalizedMessage());
                return;
            }

            File image = Signer.saveBitmap(requireContext(), bitmap, 50);
            presenter.onImagePicked(image.getPath());
        }

    }

    @Override
    public final void showPlace(Event placeItem) {
        // distance is a numeric string, and null keeps the current radius. Example: "300" sets
        // radius 300 and progress 200, which fires the slider listener when the progress changes.
        this.radius = placeItem.distance != null ? Integer.valueOf(placeItem.distance) : this.radius;
        radiusSeekBar.setProgress(radius - 100);

        if (map != null) {
            // Clearing removes any earlier marker and circle before the new marker is placed.
            map.clear();

            MarkerOptions options = new MarkerOptions().position(placeItem.getPosition());
            // Draggable so the user can move the place; the drag listener below keeps the marker
            // and circle in step.
            options.draggable(true);
            marker = map.addMarker(options);
            redrawCircle();

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(placeItem.getPosition(), 15f));
            // Both the moving and the end callbacks redraw, so the circle follows the marker
            // during the drag.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {
                    EditPlaceFragment.this.marker = marker;
                    redrawCircle();
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    EditPlaceFragment.this.marker = marker;
                    redrawCircle();
                }

                @Override
                public void onMarkerDragStart(Marker marker) {

                }
            });
        }

        // The stub drawable shows while the photo loads.
        Glide.with(this)
                .asBitmap().apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                .load(placeItem.photoUrl)
                .into(placeImage);
        nameEdit.setText(placeItem.name);
        descriptionEdit.setText(placeItem.description);

        // Only the string "1" counts as public; any other value shows the invisible icon.
        visibilityImage.setImageDrawable(placeItem.isPublic.equals("1") ?
                getResources().getDrawable(R.drawable.ic_visible) :
                getResources().getDrawable(R.drawable.ic_invisible));

        presenter.loadFriends();
    }

    @Override
    public final void loadPlaceImage(String url) {
        // Uses the same placeholder request as showPlace, for any URL the presenter passes.
        Glide.with(this)
                .asBitmap().apply(
                        new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                    .load(url)
                    .into(placeImage);
    }

    @Override
    public final void showError(String error) {
        Toast.makeText(App.getInstance(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void applyUserChanges() {
        // Checked chips go to follow and unchecked chips go to unfollow, as two separate calls in
        // that order.
        presenter.follow(usersChipGroup.getCheckedUsersList());
        presenter.unfollow(usersChipGroup.getUncheckedUsersList());
    }

    @Override
    public final void showMessage(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onSaveClicked() {
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();

        // Both text fields must be non-empty; text of only spaces passes this check.
        if (name.isEmpty() || description.isEmpty()) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_edit_place_need_all_fields),
                    Toast.LENGTH_LONG).show();
        } else if (marker == null) {
            // The place is not on the map yet, so there is no position to save.
        } else {
            // Saves the marker's current position, which drags may have moved, with the radius
            // from the slider.
            presenter.updatePlace(name, description, radius, marker.getPosition());
        }
    }

    public final void setSheetExpanded(boolean expanded) {
        // When called from the sheet callback, the requested state equals the current one.
        this.expanded = expanded;
        bottomSheetBehavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public final void showUsers(List<UserProfile> users, Event event) {
        // All users are set first, then the event's followers are checked. With no followers list
        // the checked state stays as setUsers left it.
        usersChipGroup.setUsers(users);
        if (event.followers != null) {
            usersChipGroup.setCheckedUsers(event.followers);
        }
    }

    @Override
    public final void showNotice(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showVisibility(boolean isPublic) {
        visibilityImage.setImageDrawable(isPublic ?
                getResources().getDrawable(R.drawable.ic_visible) :
                getResources().getDrawable(R.drawable.ic_invisible));
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Stores the map for showPlace and redrawCircle, then lets the presenter continue.
        this.map = googleMap;

        presenter.onMapReady();
    }

    /**
     * The arrow click and the delayed call in onCreateView both flip the sheet between expanded
     * and collapsed.
     */
    private void onUpDownClicked(Object ignored) throws Exception {
        setSheetExpanded(!expanded);
    }

    private void toggleBottomSheet() {
        setSheetExpanded(!expanded);
    }

    private void onVisibilityClicked(Object click) throws Exception {
        // Only forwards the click; this method changes no view.
        presenter.toggleVisibility();
    }

    /**
     * Keeps at most one circle on the map by removing the old one first. It draws only when a
     * marker exists, and a marker is set only while map is non-null.
     */
    final void redrawCircle() {
        if (circle != null) {
            circle.remove();
        }

        if (marker != null) {
            CircleOptions options = new CircleOptions();
            options.center(marker.getPosition());
            options.radius(radius);
            options.strokeColor(requireContext().getResources().getColor(R.color.red400_alpha));
            options.fillColor(requireContext().getResources().getColor(R.color.red200_alpha));
            options.strokeWidth(2f);
            circle = map.addCircle(options);
        }
    }

    private void onPickImageClicked(Object click) throws Exception {
        // All three permissions must already be granted; a single missing one skips the dialog.
        boolean allow = true;
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
        }

        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
        }

        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
        }

        if (allow) {
            PhotoDialog photoDialog = new PhotoDialog();
            // Each choice dismisses the dialog first. Gallery and camera launch with the codes
            // that onActivityResult checks.
            photoDialog.listener = new PhotoDialog.PhotoListener() {
                @Override
                public void onGalleryChosen() {
                    photoDialog.dismiss();
                    Signer.openGallery(EditPlaceFragment.this, 3414);
                }

                @Override
                public void onCameraChosen() {
                    photoDialog.dismiss();
                    Signer.openCamera(EditPlaceFragment.this, 3413);
                }

                @Override
                public void onCancelled() {
                    photoDialog.dismiss();
                }
            };
            // Uses the host's fragment manager, not the child manager the map fragment was added
            // to.
            photoDialog.show(getFragmentManager(), PhotoDialog.TAG);
        } else {
            // Requests all three permissions at once with code 3435. This click then ends, and the
            // dialog opens only on a later click once all are granted.
            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                    },
                    3435);
        }
    }

}
