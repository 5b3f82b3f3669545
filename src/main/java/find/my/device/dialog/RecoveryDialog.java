package find.my.device.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import find.my.device.R;
import find.my.device.util.Signer;

/**
 * Handles the process of entering recovery info.
 */
public class RecoveryDialog extends DialogFragment {

    /**
     * Module's tag for logging.
     */
    public static final String TAG = RecoveryDialog.class.getCanonicalName();
    /**
     * Callback listener for actions from the dialog.
     */
    public RecoveryListener listener;

    /**
     * Builds the recovery alert dialog.
     *
     * @return The alert dialog.
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        final AlertDialog.Builder builder =
            new AlertDialog.Builder(requireActivity());
        // A null root is used because no parent exists yet, so layout params from the XML root are
        // not applied. The view is handed to the builder instead.
        final View recoveryView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_recovery_password, null);
        final EditText loginEditText = recoveryView.findViewById(R.id.loginEditText);
        // Sets the custom view of the dialog without spacing.
        builder.setView(recoveryView);

        // The field is captured so its text is read only when OK is pressed.
        builder.setPositiveButton(
            R.string.ok,
            (dialogInterface, which) -> onOkClicked(loginEditText, dialogInterface, which)
        );
        // Cancel has no action of its own.
        builder.setNegativeButton(R.string.cancel, RecoveryDialog::onCancelClicked);

        return builder.create();
    }

    /**
     * Event for handling when the user confirms the entered recovery info.
     *
     * @param loginEditText    Info to be used for the password recovery.
     * @param dialogInterface The interface of the dialog.
     * @param which           The arguments that were passed to a dialog onClick method.
     */
    private void onOkClicked(final EditText loginEditText,
                             final DialogInterface dialogInterface, final int which) {

        // Without a listener, OK has no effect from this class.
        if (listener == null) {

            return;
        }

        final String recoveryInfo = loginEditText.getText().toString();
        // Precedence makes this "empty, or neither email nor phone". So "abc" is refused, while
        // text accepted by either Signer check passes.
        if (TextUtils.isEmpty(recoveryInfo) || !Signer.isValidEmail(recoveryInfo)
            && !Signer.isValidPhoneNumber(recoveryInfo)) {

            listener.onInvalidInput();
        } else {

            // The text is passed exactly as typed, without trimming.
            listener.onRecoveryInput(recoveryInfo);
        }
    }

    /**
     * Callback for handling when the dialog is cancelled.
     *
     * @param dialogInterface The interface of the dialog.
     * @param which           The arguments that were passed to a dialog onClick method.
     */
    private static void onCancelClicked(final DialogInterface dialogInterface, final int which) {

        // Do nothing.
    }

    /**
     * Implement this interface with your activity.
     */
    public interface RecoveryListener {

        /**
         * Called when user clicks on "OK" button.
         *
         * @param recoveryInput Recovery info.
         */
        void onRecoveryInput(String recoveryInput);

        /**
         * Called when user clicks on "OK" button but inputs invalid data.
         */
        void onInvalidInput();
    }
}
