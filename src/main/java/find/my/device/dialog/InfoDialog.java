package find.my.device.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.hsalf.smilerating.SmileRating;

import find.my.device.R;
import find.my.device.data.ChatMessage;

/**
 * Shows informational messages, rating prompts and notices.
 */
public class InfoDialog extends DialogFragment {

    /**
     * Module's tag for logging.
     */
    public static final String TAG = InfoDialog.class.getCanonicalName();

    /**
     * The top-level container view.
     */
    private View rootView;
    /**
     * Holds the message's type, title, text and link.
     */
    public ChatMessage info;
    /**
     * Title label in the dialog.
     */
    private TextView titleView;
    /**
     * Description, if any.
     */
    private TextView messageView;
    /**
     * Accept button.
     */
    private Button okButton;
    /**
     * Cancel button.
     */
    private Button cancelButton;
    /**
     * In case of a rating prompt, the rating itself.
     */
    private SmileRating ratingView;
    /**
     * Callback listener for actions from the dialog.
     */
    public InfoListener listener;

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

        rootView = inflater.inflate(R.layout.dialog_info, container, false);

        titleView = rootView.findViewById(R.id.dialog_info_title_text_view);
        messageView = rootView.findViewById(R.id.dialog_info_message_text_view);
        okButton = rootView.findViewById(R.id.dialog_info_ok_button);
        cancelButton = rootView.findViewById(R.id.dialog_info_cancel_button);
        ratingView = rootView.findViewById(R.id.dialog_info_rating_view);

        // Indexes 0 to 4 label the rating faces from worst to best.
        ratingView.setNameForSmile(
            0,
            getString(R.string.dialog_info_rating_terrible_label)
        );
        ratingView.setNameForSmile(
            1,
            getString(R.string.dialog_info_rating_bad_label)
        );
        ratingView.setNameForSmile(
            2,
            getString(R.string.dialog_info_rating_okay_label)
        );
        ratingView.setNameForSmile(
            3,
            getString(R.string.dialog_info_rating_good_label)
        );
        ratingView.setNameForSmile(
            4,
            getString(R.string.dialog_info_rating_great_label)
        );

        // A missing message or type goes the same way as an unknown type below.
        if (info == null || info.type == null) {

            dismiss();
        } else {

            titleView.setText(info.name);
            messageView.setText(info.body);
            // Each case sets the text, visibility and handler of every control it uses, so the
            // result does not depend on the layout's defaults. Only the types "1", "2", "6", "7"
            // and "8" are shown, compared as strings.
            switch (info.type) {
                case "1":
                    // Rate prompt without the rating view.
                    setCancelable(true);
                    okButton.setText(R.string.dialog_info_rate_it_label);
                    cancelButton.setText(R.string.dialog_info_no_thanks_label);
                    ratingView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    // Type "1" passes info.href on accept and sends no rating.
                    okButton.setOnClickListener(this::onRateItClicked);
                    cancelButton.setOnClickListener(this::onNoThanksClicked);
                    break;
                case "2":
                    // Rate prompt with the rating view.
                    setCancelable(true);
                    okButton.setText(R.string.dialog_info_rate_it_label);
                    cancelButton.setText(R.string.dialog_info_no_thanks_label);
                    ratingView.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    // Type "2" sends the chosen rating together with the link. Cancelling reports
                    // a dismissal without a rating.
                    okButton.setOnClickListener(this::onRatingSubmitClicked);
                    cancelButton.setOnClickListener(this::onDismissClicked);
                    break;
                case "6":
                    // Notice with a single "Get It" button.
                    setCancelable(false);
                    okButton.setText(R.string.dialog_info_get_it_label);
                    ratingView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    // Types "6" and "7" are built the same way and differ only in which listener
                    // callback the button fires.
                    okButton.setOnClickListener(this::onGetItClicked);
                    break;
                case "7":
                    // Second notice with a single "Get It" button.
                    setCancelable(false);
                    okButton.setText(R.string.dialog_info_get_it_label);
                    ratingView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    okButton.setOnClickListener(this::onSecondaryClicked);
                    break;
                case "8":
                    // Plain info with okay button.
                    setCancelable(false);
                    okButton.setText(R.string.dialog_info_ok_label);
                    ratingView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    // Type "8" shows a single button that passes info.href, which may be null.
                    okButton.setOnClickListener(this::onOkClicked);
                    break;
                default:
                    // An unknown type binds no handlers and is treated like a missing message.
                    dismiss();
                    break;
            }
        }

        return rootView;
    }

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
     * Triggered when the user clicks on the rate button.
     *
     * @param view the layout of the button.
     */
    private void onRateItClicked(final View view) {

        // dismiss() runs before the listener is told, in this handler and in the rating handler.
        dismiss();
        listener.onRateItAccepted(info.href);
    }

    /**
     * Triggered when the user clicks on the no button.
     *
     * @param view the layout of the button.
     */
    private void onNoThanksClicked(final View view) {

        // Declining only notifies the listener; nothing else is called here.
        listener.onDismissed();
    }

    /**
     * Submits the chosen rating.
     *
     * @param view The layout of the button.
     */
    private void onRatingSubmitClicked(final View view) {

        dismiss();
        // The rating is read when the button is pressed, not when the dialog is built.
        listener.onRatingSubmitted(info.href, ratingView.getRating());
    }

    /**
     * Triggered when the user clicks on the cancel button.
     *
     * @param view the layout of the button.
     */
    private void onDismissClicked(final View view) {

        listener.onDismissed();
    }

    /**
     * Triggered when the user clicks on get button.
     *
     * @param view the layout of the button.
     */
    private void onGetItClicked(final View view) {

        // Both notice handlers pass true to setCancelable before dismiss(), the reverse of the
        // false passed when the notice was set up.
        setCancelable(true);
        dismiss();
        listener.onPrimaryAction();
    }

    /**
     * Triggered when the user clicks on get button of the second notice.
     *
     * @param view The layout of the button.
     */
    private void onSecondaryClicked(final View view) {

        setCancelable(true);
        dismiss();
        listener.onSecondaryAction();
    }

    /**
     * Triggered when the user clicks on ok button.
     *
     * @param view the layout of the button.
     */
    private void onOkClicked(final View view) {

        // The dialog is not cancelable for this type, so this button must close it.
        dismiss();
        listener.onOkAccepted(info.href);
    }

    /**
     * Implement this interface with your activity.
     */
    public interface InfoListener {

        /**
         * Called when users agrees to rate app.
         *
         * @param href Link to rating app page.
         */
        void onRateItAccepted(String href);

        /**
         * Called when users denies rating app and wants to dismiss the notification.
         */
        void onDismissed();

        /**
         * Called when user submits a rating.
         */
        void onRatingSubmitted(String href, int rating);

        /**
         * Called when user clicks on "OK" button.
         */
        void onOkAccepted(String href);

        /**
         * Called when user clicks on "Get It" button.
         */
        void onPrimaryAction();

        /**
         * Called when user clicks on "Get It" button of the second notice.
         */
        void onSecondaryAction();
    }
}
