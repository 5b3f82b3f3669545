package find.my.device.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.R;

/**
 * Handles the action buttons dialog shown on a long click on the map.
 */
public class ActionsDialog extends BottomSheetDialogFragment {

    /**
     * Module's tag for logging.
     */
    public static final String TAG = ActionsDialog.class.getCanonicalName();

    /**
     * The main container view.
     */
    private View rootView;
    /**
     * Adds an event at the selected point on click.
     */
    private ConstraintLayout addEventLayout;
    /**
     * Shares the selected map point on click.
     */
    private ConstraintLayout shareLayout;
    /**
     * Callback listener for actions from the dialog.
     */
    public ActionsListener listener;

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

        // Inflating with attachToRoot false lets the container supply layout params while the
        // returned view is attached by the fragment.
        rootView = inflater.inflate(
            R.layout.dialog_actions_with_map_long_click, container, false
        );

        addEventLayout = rootView.findViewById(
            R.id.dialog_actions_with_map_long_click_add_event_layout
        );
        // The click value itself is ignored by the handler.
        RxView.clicks(addEventLayout).subscribe(this::onAddEventClicked);

        shareLayout = rootView.findViewById(
            R.id.dialog_actions_with_map_long_click_share_map_point_layout
        );
        RxView.clicks(shareLayout).subscribe(this::onShareClicked);

        return rootView;
    }

    /**
     * Triggered on add event button clicks.
     *
     * @param object The click object of type Object.
     */
    private void onAddEventClicked(final Object object) throws Exception {

        // listener is called without a null check, so it must be assigned before the dialog can
        // receive clicks. No coordinates are passed here, so the listener must already know which
        // map point was pressed.
        listener.onAddEventRequested();
    }

    /**
     * Triggered on share button clicks.
     *
     * @param object The click object of type Object.
     */
    private void onShareClicked(final Object object) throws Exception {

        // This handler has the same requirement on listener as adding an event.
        listener.onShareRequested();
    }

    /**
     * Implement this interface with your activity.
     */
    public interface ActionsListener {

        /**
         * Called when user clicks on "Add Event" button.
         */
        void onAddEventRequested();

        /**
         * Called when user clicks on "Share Point" button.
         */
        void onShareRequested();
    }
}
