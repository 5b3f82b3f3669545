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

import com.b.a.b.a_2;
import com.bumptech.glide.Glide;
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

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.utils.Signer;
import find.my.device.views.UsersChipGroup;

import java.io.File;
import java.util.List;

/**
 * Screen for creating a place: a draggable map marker with a radius circle, a name, description,
 * image and tracked users.
 */
public class AddPlaceFragment extends BaseFragment implements OnMapReadyCallback, AddPlaceContract.View2 {

    /**
     * Used both as the fragment tag and as getFragmentName.
     */
    public static final String TAG = "find.my.device.ui.a.b";

    private AddPlaceContract.Presenter presenter;

    private View rootView;
    private FrameLayout mapContainer;

    private ConstraintLayout bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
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
     * Seek bar progress plus 100. The initial progress of 150 gives 250.
     */
    int radius;
    private Marker marker;
    private GoogleMap googleMap;
    private Circle circle;

    @Override
    public final void attach(AddPlaceContract.Presenter maybePresenter) {
        presenter = maybePresenter;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_place, container, false);

        mapContainer = rootView.findViewById(R.id.fragment_add_place_map_container);

        bottomSheet = rootView.findViewById(R.id.fragment_add_place_bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.a(bottomSheet);
        bottomSheetBehavior.j = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void a(int newState) {
                // 3 — развёрнута, 4 — свёрнута
                if (newState == 3)
                    setSheetExpanded(true);
                else if (newState == 4)
                    setSheetExpanded(false);
            }

            @Override
            public void a(float offset) {
                // Arrow rotation follows the sheet offset: 0 gives 0°, 0.5 gives 90° and 1 gives
                // 180°.
                upDownArrow.setRotation(offset * 180);
            }
        };

        upDownArrow = rootView.findViewById(R.id.fragment_add_place_up_down_bottom_image_view);
        a_2.a(upDownArrow).subscribe(this::onUpDownClicked);

        // Runs once 1500 ms after the view is built. Because sheetExpanded starts false, this
        // expands the sheet.
        new Handler().postDelayed(this::toggleSheetDelayed, 1500);

        radiusLayout = rootView.findViewById(R.id.fragment_add_place_radius_controls_layout);
        radiusText = rootView.findViewById(R.id.fragment_add_place_radius_current_text_view);
        radiusSeekBar = rootView.findViewById(R.id.fragment_add_place_radius_seek_bar);
        // The listener is set before setProgress so that the initial change from 0 to 150 runs it
        // and assigns radius.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress runs from 0 to 900, so radius runs from 100 to 1000. For example, 400
                // gives 500.
                radius = radiusSeekBar.getProgress() + 100;
                radiusText.setText(a(R.string.fragment_add_place_radius_current_label,
                        String.valueOf(radius)));
                redrawCircle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                radiusLayout.setAlpha(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                radiusLayout.setAlpha((float) 0.6);
            }
        });
        radiusSeekBar.setMax(900);
        // redrawCircle returns early here because no marker exists yet.
        radiusSeekBar.setProgress(150);
        // 0.6 while idle and 1 while the user drags the seek bar.
        radiusLayout.setAlpha((float) 0.6);

        usersChipGroup = rootView.findViewById(R.id.fragment_add_place_tracked_users_chip_group);

        placeImage = rootView.findViewById(R.id.fragment_add_place_image_view);
        pickImageText = rootView.findViewById(R.id.fragment_add_place_pick_image_text_view);
        a_2.a(pickImageText).subscribe(this::onPickImageClicked);

        nameEdit = rootView.findViewById(R.id.fragment_add_place_name_edit_text);
        descriptionEdit = rootView.findViewById(R.id.fragment_add_place_description_edit_text);

        visibilityToggle = rootView.findViewById(R.id.fragment_add_place_visibility_layout);
        visibilityIcon = rootView.findViewById(R.id.fragment_add_place_visibility_image_view);
        a_2.a(visibilityToggle).subscribe(this::onVisibilityClicked);

        SupportMapFragment mapFragment = SupportMapFragment.a();
        m().a()
                .a(R.id.fragment_add_place_map_container, mapFragment)
                .c();
        mapFragment.a(this);

        // The presenter is created here, replacing any reference set through attach, and started
        // before the view is returned.
        presenter = new FollowPresenter(this);
        presenter.start();

        return rootView;
    }

    @Override
    public final void o() {
        super.o();
        presenter.onResume();
    }

    @Override
    public final void p() {
        super.p();
        presenter.stop();
    }

    /**
     * Request codes must match the ones passed to openCamera and openGallery in
     * onPickImageClicked.
     */
    @Override
    public final void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        // 3413 — снимок с камеры, 3414 — выбор из галереи
        if (requestCode == 3413 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // A camera result without a "data" bitmap is ignored.
            if (extras.get("data") == null)
                return;

            Bitmap imageBitmap = (Bitmap) extras.get("data");
            // The camera result is saved with argument 100 and the gallery result with 50.
            File imageFile = Signer.saveBitmap(j(), imageBitmap, 100);
            presenter.onImagePicked(imageFile.getPath());
        } else if (requestCode == 3414 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();

            Bitmap imageBitmap = null;
            try {
                // If the bitmap cannot be loaded, the pick is dropped silently.
                imageBitmap = MediaStore.Images.Media.getBitmap(k().getContentResolver(), imageUri);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            File imageFile = Signer.saveBitmap(j(), imageBitmap, 50);
            presenter.onImagePicked(imageFile.getPath());
        }
    }

    @Override
    public final void showImage(String imagePath) {
        Glide.a(this)
                .d()
                .a(new com.bumptech.glide.f.e().a(R.drawable.ic_place_image_stub))
                .a(imagePath)
                .a(placeImage);
    }

    @Override
    public final void showMessage(String string) {
        Toast.makeText(App.getInstance(), string, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void sendCheckedUsers() {
        presenter.saveTrackedUsers(usersChipGroup.getCheckedUsersList());
    }

    @Override
    public final void showError(String string) {
        Toast.makeText(App.getInstance(), string, Toast.LENGTH_LONG).show();
    }

    /**
     * Requires non-empty name and description, and a marker placed by showMarkerAt, because marker
     * is dereferenced below.
     */
    @Override
    public final void submitForm() {
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();

        if (name.isEmpty() || description.isEmpty()) {
            Toast.makeText(App.getInstance(), a(R.string.fragment_add_place_need_all_fields), Toast.LENGTH_LONG).show();
            return;
        }

        // Sends the marker's current position, which reflects any drag.
        presenter.createPlace(name, description, radius, marker.b());
    }

    public final void setSheetExpanded(boolean sheetExpanded) {
        this.sheetExpanded = sheetExpanded;

        // 3 — развернуть, 4 — свернуть
        bottomSheetBehavior.a(sheetExpanded ? 3 : 4);
    }

    @Override
    public final void showMarkerAt(LatLng latLng) {
        // Calls made before the map is ready are ignored, so the presenter should wait for
        // onMapReady.
        if (googleMap == null)
            return;

        googleMap.b();
        MarkerOptions markerOptions = new MarkerOptions().a(latLng);
        // маркер можно перетаскивать
        markerOptions.c = true;
        // Every call places a new draggable marker and redraws the circle around it.
        marker = googleMap.a(markerOptions);
        redrawCircle();
        // Centers the camera on the new position at zoom 15.
        googleMap.b(CameraUpdateFactory.a(latLng, 15f));
        googleMap.a(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void e(Marker marker) {

            }

            @Override
            public void f(Marker dragMarker) {
                // Keeps the stored marker and circle in step while the marker is dragged and when
                // the drag ends.
                marker = dragMarker;

                redrawCircle();
            }

            @Override
            public void g(Marker dragMarker) {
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
        visibilityIcon.setImageDrawable(isVisible ? l().getDrawable(R.drawable.ic_visible) : l().getDrawable(R.drawable.ic_invisible));
    }

    @Override
    public final void a(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The map is stored first so that the presenter can call showMarkerAt from this callback.
        presenter.onMapReady();
    }

    private void onUpDownClicked(Object e) throws Exception {
        setSheetExpanded(!sheetExpanded);
    }

    private void toggleSheetDelayed() {
        setSheetExpanded(!sheetExpanded);
    }

    private void onVisibilityClicked(Object e) throws Exception {
        presenter.toggleVisibility();
    }

    /**
     * Only one circle exists at a time: the old one is removed before a new one is drawn. Nothing
     * is drawn without a marker.
     */
    final void redrawCircle() {
        if (circle != null)
            circle.a();

        if (marker == null)
            return;

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.a = marker.b();
        circleOptions.b = radius;
        circleOptions.d = j().getResources().getColor(R.color.red400_alpha);
        circleOptions.e = j().getResources().getColor(R.color.red200_alpha);
        circleOptions.c = 2f;
        circle = googleMap.a(circleOptions);
    }

    /**
     * The dialog opens only when all three permissions are already granted. Otherwise all three
     * are requested with code 3435 and the tap does nothing more.
     */
    private void onPickImageClicked(Object e) throws Exception {
        if (androidx.core.a.a_2.a(j(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || androidx.core.a.a_2.a(j(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || androidx.core.a.a_2.a(j(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.a(k(),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, 3435);
            return;
        }

        PhotoDialog dialog = new PhotoDialog();

        dialog.listener = new PhotoDialog.PhotoListener() {
            @Override
            public void onGalleryChosen() {
                dialog.a(false);
                // Codes 3414 for gallery and 3413 for camera are the ones checked in
                // onActivityResult.
                Signer.openGallery(AddPlaceFragment.this, 3414);
            }

            @Override
            public void onCameraChosen() {
                dialog.a(false);
                Signer.openCamera(AddPlaceFragment.this, 3413);
            }

            @Override
            public void onCancelled() {
                dialog.a(false);
            }
        };
        dialog.a(B, PhotoDialog.TAG);
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_add_place_title;
    }
}
