package find.my.device.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import find.my.device.R;

/**
 * Handles the process of getting new photo.
 */
public class PhotoDialog extends BottomSheetDialogFragment {

    /**
     * Module's tag for logging.
     */
    public static final String TAG = PhotoDialog.class.getCanonicalName();

    /**
     * The top-level container view.
     */
    private View rootView;
    /**
     * Pick photo button.
     */
    private ConstraintLayout galleryLayout;
    /**
     * Take photo button.
     */
    private ConstraintLayout cameraLayout;
    /**
     * Cancel button.
     */
    private ConstraintLayout cancelLayout;
    /**
     * Callback executed for actions from the dialog.
     */
    public PhotoListener listener;

    /**
     * Returns the layout of the dialog.
     *
     * @param inflater           Layout inflater corresponding to the current provided style of
     *                           the element.
     * @param container          The container layout of the dialog.
     * @param savedInstanceState The saved state of the dialog.
     *
     * @return The root view of the dialog.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                 final ViewGroup container,
                                 final Bundle savedInstanceState) {

        // The container only supplies layout params; the view is not attached to it.
        rootView = inflater.inflate(R.layout.dialog_choose_photo, container, false);

        galleryLayout = rootView.findViewById(
            R.id.dialog_choose_photo_gallery_layout
        );
        // The listener must be assigned before any of these buttons is tapped, because no handler
        // checks it for null.
        galleryLayout.setOnClickListener(this::onGalleryClicked);

        cameraLayout = rootView.findViewById(
            R.id.dialog_choose_photo_camera_layout
        );
        cameraLayout.setOnClickListener(this::onCameraClicked);

        cancelLayout = rootView.findViewById(
            R.id.dialog_choose_photo_cancel_layout
        );
        cancelLayout.setOnClickListener(this::onCancelClicked);

        return rootView;
    }

    /**
     * Triggered on choosing a photo from the gallery.
     *
     * @param view the layout of the button.
     */
    private void onGalleryClicked(final View view) {

        // Only the choice is reported. Picking or taking the photo is left to the listener.
        listener.onGalleryChosen();
    }

    /**
     * Triggered on taking photo.
     *
     * @param view the layout of the button.
     */
    private void onCameraClicked(final View view) {

        listener.onCameraChosen();
    }

    /**
     * Triggered to cancel the dialog.
     *
     * @param view the layout of the button.
     */
    private void onCancelClicked(final View view) {

        // Cancelling only notifies the listener; this method does not touch the dialog itself.
        listener.onCancelled();
    }

    /**
     * Implements this interface with your activity.
     */
    public interface PhotoListener {

        /**
         * Called when user clicks on "Gallery" button.
         */
        void onGalleryChosen();

        /**
         * Called when user clicks on "Camera" button.
         */
        void onCameraChosen();

        /**
         * Called when dialog should be cancelled.
         */
        void onCancelled();
    }
}
