package find.my.device.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.R;
import find.my.device.data.Contact;

/**
 * Handles the action buttons dialog of a contact user.
 */
public class ContactDialog extends BottomSheetDialogFragment {

    /**
     * Module's tag for logging.
     */
    public static final String TAG = ContactDialog.class.getCanonicalName();

    /**
     * The top-level container view.
     */
    private View rootView;
    /**
     * Associated contact entity.
     */
    public Contact contact = null;
    /**
     * Email address associated with the contact.
     */
    private String email = "";
    /**
     * Phone number associated with the contact.
     */
    private String phone = "";
    /**
     * The name of the contact.
     */
    private TextView nameLabel;
    /**
     * The phone number of the contact.
     */
    private TextView phoneLabel;
    /**
     * The button that invites the contact to the app, on call.
     */
    private ConstraintLayout inviteLayout;
    /**
     * The button that asks the contact for their location, on call.
     */
    private ConstraintLayout locationLayout;
    /**
     * Callback for user actions from the dialog.
     */
    public ContactListener listener;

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

        rootView = inflater.inflate(R.layout.dialog_actions_with_selected_contact, container, false);

        // Without a contact no label or button is bound.
        if (contact == null) {

            dismiss();
        } else {

            nameLabel = rootView.findViewById(
                R.id.dialog_actions_with_selected_contact_name_label
            );
            nameLabel.setText(contact.name);

            phoneLabel = rootView.findViewById(
                R.id.dialog_actions_with_selected_contact_phone_number_label
            );

            // Only the first phone and the first email are used. getPhones and getEmails must not
            // return null.
            if (!contact.getPhones().isEmpty()) {

                phone = contact.getPhones().get(0);
            }
            if (!contact.getEmails().isEmpty()) {

                email = contact.getEmails().get(0);
            }

            // The fields start as "", so an empty list leaves the flag false. Null is checked as
            // well.
            final boolean hasPhone = phone != null && !phone.isEmpty();
            final boolean hasEmail = email != null && !email.isEmpty();
            // The label shows the phone when there is one, else the email, else the not-available
            // text.
            phoneLabel.setText(hasPhone ? phone : hasEmail ? email :
                getString(R.string.dialog_actions_with_selected_contact_actions_not_available_label));

            inviteLayout = rootView.findViewById(
                R.id.dialog_actions_with_selected_contact_invite_layout
            );
            // The flags are captured now, so later changes to phone or email do not change which
            // branch a click takes.
            RxView.clicks(inviteLayout).subscribe(click -> onInviteClicked(hasPhone, hasEmail, click));
            locationLayout = rootView.findViewById(
                R.id.dialog_actions_with_selected_contact_get_location_layout
            );
            RxView.clicks(locationLayout).subscribe(click -> onLocationClicked(hasPhone, hasEmail, click));

            // With neither a phone nor an email both actions are hidden, so their handlers never
            // run with both flags false.
            if (!hasPhone && !hasEmail) {

                inviteLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Triggered on invite button clicks.
     *
     * @param hasPhone Does the contact has phone number?
     * @param hasEmail Does the contact has email address?
     * @param object   The click object of type Object.
     */
    private void onInviteClicked(final boolean hasPhone, final boolean hasEmail, final Object object)
        throws Exception {

        // A phone number is preferred over email when both exist.
        if (hasPhone) {

            listener.onInviteByPhone(phone);
        } else if (hasEmail) {

            listener.onInviteByEmail(email);
        }
    }

    /**
     * Triggered on location button click.
     *
     * @param hasPhone Does the contact has phone number?
     * @param hasEmail Does the contact has email address?
     * @param object   The click object of type Object.
     */
    private void onLocationClicked(final boolean hasPhone, final boolean hasEmail,
                                   final Object object) throws Exception {

        // This uses the same priority as invites: phone first, then email. Neither callback
        // receives the phone or the email.
        if (hasPhone) {

            listener.onLocationByPhone();
        } else if (hasEmail) {

            listener.onLocationByEmail();
        }
    }

    /**
     * Implements this interface with your activity.
     */
    public interface ContactListener {

        /**
         * Called to invite the contact by email.
         *
         * @param email the email address of the user.
         */
        void onInviteByEmail(String email);

        /**
         * Called to invite the contact by phone.
         *
         * @param phone the phone number of the user.
         */
        void onInviteByPhone(String phone);

        /**
         * Called to request the location of the contact by email.
         */
        void onLocationByEmail();

        /**
         * Called to request the location of the contact by phone.
         */
        void onLocationByPhone();
    }
}
