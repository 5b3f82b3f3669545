/*
 * Lets the user define a place on a map: a draggable marker circled by a radius from a seek bar,
 * plus name, description, image, tracked users and a visibility flag in a bottom sheet.
 * onCreateView wires the views, adds a SupportMapFragment as a child and creates and starts an
 * AddPlacePresenter. The presenter updates the screen through the View2 methods and receives
 * picked image paths, checked users and the submitted form. Camera and gallery results arrive in
 * onActivityResult and are saved to a file before the path is passed on. showMarkerAt does nothing
 * until onMapReady has stored the map.
 */
package find.my.device.ui.addplace;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;
import find.my.device.views.UsersChipGroup;

import java.io.File;
import java.util.List;

public class AddPlaceFragment extends BaseFragment implements OnMapReadyCallback, AddPlaceContract.View2 {

    /**
     * Also returned by getFragmentName, which BaseActivity uses as the tag when navigating back.
     */
    public static final String TAG = AddPlaceFragment.class.getCanonicalName();

    /**
     * onCreateView assigns a new AddPlacePresenter here, replacing any presenter given to attach
     * earlier.
     */
    private AddPlaceContract.Presenter presenter;

    private View rootView;
    private FrameLayout mapContainer;

    private ConstraintLayout bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Mirror of the sheet state; both toggles read it to request the opposite state.
     */
    private boolean sheetExpanded = false;
    ImageView upDownArrow;

    ConstraintLayout radiusLayout;
    TextView radiusText;
    SeekBar radiusSeekBar;

    private UsersChipGroup usersChipGroup;

    private ImageView placeImage;
    private TextView pickImageText;
    private EditText nameEdit;
    private EditText descriptionEdit;

    private ConstraintLayout visibilityToggle;
    private ImageView visibilityIcon;

    /**
     * Circle radius in metres, equal to seek bar progress + 100; 0 until the seek bar first
     * reports progress.
     */
    int radius;
    /**
     * Null until showMarkerAt runs. submitForm reads its position, so a marker must be placed
     * before the form is submitted.
     */
    private Marker marker;
    private GoogleMap googleMap;
    /**
     * Last circle drawn; redrawCircle removes it before adding a new one.
     */
    private Circle circle;

    @Override
    public final void attach(AddPlaceContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_place, container, false);

        mapContainer = rootView.findViewById(R.id.fragment_add_place_map_container);

        bottomSheet = rootView.findViewById(R.id.fragment_add_place_bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View sheet, int newState) {
                // Only the settled expanded and collapsed states update the flag; intermediate
                // states such as dragging or settling leave it as is.
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    setSheetExpanded(true);
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    setSheetExpanded(false);
            }

            @Override
            public void onSlide(View sheet, float offset) {
                // Offset goes from 0 at collapsed to 1 at expanded, so the arrow turns from 0 to
                // 180 degrees; halfway, 0.5, gives 90.
                upDownArrow.setRotation(offset * 180);
            }
        });

        upDownArrow = rootView.findViewById(R.id.fragment_add_place_up_down_bottom_image_view);
        RxView.clicks(upDownArrow).subscribe(this::onUpDownClicked);

        // Flips the sheet once after 1500 ms; while the flag is still false, this requests the
        // expanded state.
        new Handler().postDelayed(this::toggleSheetDelayed, 1500);

        radiusLayout = rootView.findViewById(R.id.fragment_add_place_radius_controls_layout);
        radiusText = rootView.findViewById(R.id.fragment_add_place_radius_current_text_view);
        radiusSeekBar = rootView.findViewById(R.id.fragment_add_place_radius_seek_bar);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..900 to a radius of 100..1000; progress 150 gives 250.
                radius = radiusSeekBar.getProgress() + 100;
                radiusText.setText(getString(R.string.fragment_add_place_radius_current_label,
                        String.valueOf(radius)));
                redrawCircle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Controls are fully opaque while the thumb is dragged and dimmed to 0.6
                // otherwise.
                radiusLayout.setAlpha(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                radiusLayout.setAlpha(0.6f);
            }
        });
        // Both calls run after the listener is set, so setProgress(150) fires onProgressChanged
        // and sets radius to 250. redrawCircle then returns early because no marker exists yet.
        radiusSeekBar.setMax(900);
        radiusSeekBar.setProgress(150);
        radiusLayout.setAlpha(0.6f);

        usersChipGroup = rootView.findViewById(R.id.fragment_add_place_tracked_users_chip_group);

        placeImage = rootView.findViewById(R.id.fragment_add_place_image_view);
        pickImageText = rootView.findViewById(R.id.fragment_add_place_pick_image_text_view);
        RxView.clicks(pickImageText).subscribe(this::onPickImageClicked);

        nameEdit = rootView.findViewById(R.id.fragment_add_place_name_edit_text);
        descriptionEdit = rootView.findViewById(R.id.fragment_add_place_description_edit_text);

        visibilityToggle = rootView.findViewById(R.id.fragment_add_place_visibility_layout);
        visibilityIcon = rootView.findViewById(R.id.fragment_add_place_visibility_image_view);
        RxView.clicks(visibilityToggle).subscribe(this::onVisibilityClicked);

        // The map is requested asynchronously and arrives through onMapReady.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_add_place_map_container, mapFragment)
                .commit();
        mapFragment.getMapAsync(this);

        presenter = new AddPlacePresenter(this);
        // start runs once per view creation, while onPause calls stop and onResume calls
        // presenter.onResume, so a resume after a pause does not start the presenter again.
        presenter.start();

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3413 — снимок с камеры, 3414 — выбор из галереи
        if (requestCode == 3413 && resultCode == Activity.RESULT_OK) {
            // The camera result is read as a Bitmap under the data extra; a missing bundle or
            // bitmap ends here without notifying the presenter.
            Bundle extras = data.getExtras();
            if (extras == null)
                return;
            if (extras.get("data") == null)
                return;

            Bitmap imageBitmap = (Bitmap) extras.get("data");
            // The bitmap goes through Signer.saveBitmap, and the presenter receives only the
            // resulting file path.
            File imageFile = Signer.saveBitmap(requireContext(), imageBitmap, 100);
            presenter.onImagePicked(imageFile.getPath());
        } else if (requestCode == 3414 && resultCode == Activity.RESULT_OK) {
            // The gallery result is a content Uri, decoded into a bitmap through the content
            // resolver.
            Uri imageUri = data.getData();

            Bitmap imageBitmap = null;
            try {
                imageBitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), imageUri);
            } catch (Exception e) {
                // A decoding failure is printed and the pick is dropped without telling the
                // presenter.
                e.printStackTrace();
                return;
            }

            File imageFile = Signer.saveBitmap(requireContext(), imageBitmap, 50);
            presenter.onImagePicked(imageFile.getPath());
        }
    }

    @Override
    public final void showImage(String imagePath) {
        // Glide shows the stub drawable until the file at the path has loaded.
        Glide.with(this)
                .asBitmap()
                .apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                .load(imagePath)
                .into(placeImage);
    }

    @Override
    public final void showMessage(String message) {
        // Toasts here and in showError and showWarning use the application context from App.
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void sendCheckedUsers() {
        // Reads the checked entries from the chip group and hands them to the presenter.
        presenter.saveTrackedUsers(usersChipGroup.getCheckedUsersList());
    }

    @Override
    public final void showError(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void submitForm() {
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();

        // Both fields must be non-empty; otherwise a toast is shown and createPlace is not called.
        if (name.isEmpty() || description.isEmpty()) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_add_place_need_all_fields), Toast.LENGTH_LONG).show();
            return;
        }

        // Radius comes from the seek bar and the position from the marker, including any drag.
        presenter.createPlace(name, description, radius, marker.getPosition());
    }

    /**
     * Also called from the sheet callback with the state the sheet has just reached, which keeps
     * the flag in step with swipes.
     */
    public final void setSheetExpanded(boolean sheetExpanded) {
        this.sheetExpanded = sheetExpanded;

        bottomSheetBehavior.setState(sheetExpanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public final void showMarkerAt(LatLng latLng) {
        // Ignored until onMapReady has stored the map.
        if (googleMap == null)
            return;

        // Clearing the map removes the previous marker and circle before the new marker is added.
        googleMap.clear();
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        // маркер можно перетаскивать
        markerOptions.draggable(true);
        marker = googleMap.addMarker(markerOptions);
        redrawCircle();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
        // Each drag step stores the dragged marker and redraws, so the circle follows the finger
        // and submitForm sends the final position.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker dragMarker) {
                marker = dragMarker;

                redrawCircle();
            }

            @Override
            public void onMarkerDragEnd(Marker dragMarker) {
                marker = dragMarker;

                redrawCircle();
            }
        });
    }

    @Override
    public final void showUsers(List<UserProfile> users) {
        usersChipGroup.setUsers(users);
    }

    @Override
    public final void showWarning(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void setVisibilityIcon(boolean isVisible) {
        // The presenter decides visibility; this only swaps between the two drawables.
        visibilityIcon.setImageDrawable(isVisible ? getResources().getDrawable(R.drawable.ic_visible) : getResources().getDrawable(R.drawable.ic_invisible));
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Stored before the presenter is notified, so a showMarkerAt call made in response finds
        // the map.
        this.googleMap = googleMap;
        presenter.onMapReady();
    }

    private void onUpDownClicked(Object e) throws Exception {
        setSheetExpanded(!sheetExpanded);
    }

    /**
     * Runs once, from the delayed post in onCreateView.
     */
    private void toggleSheetDelayed() {
        setSheetExpanded(!sheetExpanded);
    }

    private void onVisibilityClicked(Object e) throws Exception {
        presenter.toggleVisibility();
    }

    /**
     * Called after radius changes, marker placement and drags. googleMap is used without a check
     * because marker is only ever set from the map's own markers.
     */
    final void redrawCircle() {
        if (circle != null)
            circle.remove();

        if (marker == null)
            return;

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(marker.getPosition());
        circleOptions.radius(radius);
        circleOptions.strokeColor(requireContext().getResources().getColor(R.color.red400_alpha));
        circleOptions.fillColor(requireContext().getResources().getColor(R.color.red200_alpha));
        circleOptions.strokeWidth(2f);
        circle = googleMap.addCircle(circleOptions);
    }

    private void onPickImageClicked(Object e) throws Exception {
        // All three permissions are needed. If any is missing, all three are requested with code
        // 3435 and the method returns, so the dialog opens only on a later tap.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, 3435);
            return;
        }

        PhotoDialog dialog = new PhotoDialog();

        // Each choice dismisses the dialog first; the request codes passed on are the ones
        // onActivityResult matches.
        dialog.listener = new PhotoDialog.PhotoListener() {
            @Override
            public void onGalleryChosen() {
                dialog.dismiss();
                Signer.openGallery(AddPlaceFragment.this, 3414);
            }

            @Override
            public void onCameraChosen() {
                dialog.dismiss();
                Signer.openCamera(AddPlaceFragment.this, 3413);
            }

            @Override
            public void onCancelled() {
                dialog.dismiss();
            }
        };
        dialog.show(getFragmentManager(), PhotoDialog.TAG);
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_add_place_title;
    }
}
