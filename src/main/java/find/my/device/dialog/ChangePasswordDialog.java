package find.my.device.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.R;

/**
 * Handles the process of changing the login password.
 */
public class ChangePasswordDialog extends DialogFragment {

    /**
     * Module's tag for logging.
     */
    public static final String TAG = ChangePasswordDialog.class.getCanonicalName();

    /**
     * The top-level container view.
     */
    private View rootView;
    /**
     * The current user's password.
     */
    public String currentPassword;
    /**
     * Comparable to the old password for authentication.
     */
    private EditText oldPasswordField;
    /**
     * The new user's password.
     */
    private EditText newPasswordField;
    /**
     * Repeats the new password to make sure it's the correct one.
     */
    private EditText repeatPasswordField;
    /**
     * Accepts the change of the password.
     */
    private Button okButton;
    /**
     * Cancels the change process.
     */
    private Button cancelButton;
    /**
     * Callback listener for actions from the dialog.
     */
    public PasswordListener listener;

    /**
     * Called on creation of the dialog.
     *
     * @param savedInstanceState Saved state of the instance.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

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

        // The container only supplies layout params here; the view is not attached to it.
        rootView = inflater.inflate(R.layout.dialog_change_password, container, false);

        oldPasswordField = rootView.findViewById(
            R.id.dialog_change_password_old_password_edit_text
        );
        newPasswordField = rootView.findViewById(
            R.id.dialog_change_password_new_password_edit_text
        );
        repeatPasswordField = rootView.findViewById(
            R.id.dialog_change_password_new_password_repeat_edit_text
        );

        okButton = rootView.findViewById(R.id.dialog_change_password_ok_button);
        RxView.clicks(okButton).subscribe(this::onOkClicked);

        cancelButton = rootView.findViewById(R.id.dialog_change_password_cancel_button);
        RxView.clicks(cancelButton).subscribe(this::onCancelClicked);

        return rootView;
    }

    /**
     * Triggered when the user clicks on the ok button. It accepts the new password.
     *
     * @param object The click object of type Object.
     */
    private void onOkClicked(final Object object) throws Exception {

        // The fields are read at click time. The checks run in this order and only the first
        // failure is reported.
        final String oldPassword = oldPasswordField.getText().toString();
        final String newPassword = newPasswordField.getText().toString();
        final String newPasswordRepeat = repeatPasswordField.getText().toString();

        // currentPassword must be assigned before OK is pressed, because equals is called on it
        // once the old password is non-empty. The comparison is exact and case-sensitive.
        if (TextUtils.isEmpty(oldPassword)) {

            listener.onPasswordError(
                getString(R.string.dialog_change_password_old_password_empty)
            );
        } else if (!currentPassword.equals(oldPassword)) {

            listener.onPasswordError(
                getString(R.string.dialog_change_password_old_password_incorrect)
            );
        } else if (TextUtils.isEmpty(newPassword)) {

            // An empty new password is refused. No length or content rule is applied beyond that.
            listener.onPasswordError(
                getString(R.string.dialog_change_password_new_password_empty)
            );
        } else if (!newPassword.equals(newPasswordRepeat)) {

            // The repeat must match exactly, including case and spaces.
            listener.onPasswordError(
                getString(R.string.dialog_change_password_passwords_not_equals)
            );
        } else if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)
            && newPassword.equals(newPasswordRepeat)) {

            // This is reached only when every check above passed. The listener receives only the
            // new password, not the old one.
            listener.onPasswordChanged(newPassword);
            dismiss();
        }
    }

    /**
     * Triggered when the user clicks on the cancel button.
     *
     * @param object The click object of type Object.
     */
    private void onCancelClicked(final Object object) throws Exception {

        // Cancelling does not notify the listener.
        dismiss();
    }

    /**
     * Implement this interface with your activity.
     */
    public interface PasswordListener {

        /**
         * Called when user clicks on "OK" button.
         *
         * @param newPassword New password to be set for the user.
         */
        void onPasswordChanged(String newPassword);

        /**
         * Called when password was entered incorrectly.
         *
         * @param errorMessage The error to be displayed.
         */
        void onPasswordError(String errorMessage);
    }
}
