/*
 * Lets the user send an app invite by email or SMS, switching between the two input forms with a
 * segmented toggle, or pick a recipient from the phone's contacts. onCreateView wires the widgets
 * and builds its own InvitePresenter, which onResume starts and onPause stops. Send reads the
 * checked toggle, validates the address through Signer and either sends the invite or shows a
 * short toast. Select-contact asks the presenter to load contacts, and the presenter answers
 * through setLoading, showContacts, showEmptyState or showError; a picked contact gets an SMS
 * invite to its first number.
 */
package find.my.device.ui.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.hbb20.CountryCodePicker;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.Contact;
import find.my.device.dialog.ContactPicker;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

public class InviteFragment extends BaseFragment implements InviteContract.InviteView{
    /**
     * Doubles as the fragment name returned by getFragmentName().
     */
    public static final String TAG = InviteFragment.class.getCanonicalName();

    private InviteContract.InvitePresenterActions presenter;

    private SegmentedGroup contactTypeGroup;
    private ConstraintLayout phoneLayout;
    private CountryCodePicker countryCodePicker;
    private EditText phoneEdit;
    private ConstraintLayout emailLayout;
    private EditText emailEdit;
    private Button sendButton;
    private TextView selectContactButton;
    private View rootView;

    @Override
    public final void attach(InviteContract.InvitePresenterActions presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getFragmentName() {
        return TAG;
    }

    @Override
    public final int getTitleRes() {
        return R.string.fragment_invite_friend_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as a field and inflated without attaching, because the fragment hands it back to
        // its container.
        this.rootView = inflater.inflate(R.layout.fragment_invite_friend, container, false);

        this.contactTypeGroup = rootView.findViewById(R.id.fragment_invite_friend_button_group);
        // Keeps exactly one of the phone and email forms visible to match the toggle.
        this.contactTypeGroup.setOnCheckedChangeListener(this::onContactTypeChanged);

        this.phoneLayout = rootView.findViewById(R.id.fragment_invite_friend_phone_number_layout);
        this.countryCodePicker = rootView.findViewById(R.id.fragment_invite_friend_country_code_picker);
        this.phoneEdit = rootView.findViewById(R.id.fragment_invite_friend_phone_number_edit_text);

        this.emailLayout = rootView.findViewById(R.id.fragment_invite_friend_email_layout);
        this.emailEdit = rootView.findViewById(R.id.fragment_invite_friend_email_edit_text);

        this.sendButton = rootView.findViewById(R.id.fragment_invite_friend_send_invite_button);
        // Each click is delivered to onSendInviteClicked; the emitted item itself is ignored.
        RxView.clicks(sendButton).subscribe(this::onSendInviteClicked);

        this.selectContactButton = rootView.findViewById(R.id.fragment_invite_friend_select_contact_button);
        RxView.clicks(selectContactButton).subscribe(this::onSelectContactClicked);

        // This replaces any presenter passed to attach, so onResume(), onPause() and the callbacks all
        // use the one built here.
        this.presenter = new InvitePresenter(this);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Paired with presenter.stop() in onPause().
        presenter.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        presenter.stop();
    }

    /***************************************************
     * Callbacks
     ***************************************************/

    private void onContactTypeChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.fragment_invite_friend_email_button:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fragment_invite_friend_phone_button:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                break;
            // Any other id, including -1 when the group has no checked button, falls back to the
            // phone form.
            default:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
        }
    }

    private void onSendInviteClicked(Object o) throws Exception {
        // Read at click time; with no button checked nothing is sent and no toast is shown.
        switch (contactTypeGroup.getCheckedRadioButtonId()) {
            case R.id.fragment_invite_friend_email_button: {
                String email = emailEdit.getText().toString();
                if (Signer.isValidEmail(email)) {
                    // Both channels send the same invite text from resources; only the address
                    // check and the sending method differ.
                    Signer.sendEmailInvite(getContext(), email, getString(R.string.fragment_invite_friend_invite_text));
                } else {
                    Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_email_invalid), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.fragment_invite_friend_phone_button:
                // The selected code with its plus is prefixed to the typed text as is, so code 44
                // and input 7700900123 give +447700900123.
                String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneEdit.getText().toString();
                if (Signer.isValidPhoneNumber(phone)) {
                    Signer.sendSmsInvite(getContext(), phone, getString(R.string.fragment_invite_friend_invite_text));
                } else {
                    Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_phone_number_invalid), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The outcome arrives through the view callbacks below rather than as a return value.
     */
    private void onSelectContactClicked(Object o) throws Exception {
        presenter.loadContacts();
    }

    /***************************************************
     * View actions
     ***************************************************/

    // Called with false while the contact list is being loaded
    @Override
    public final void setLoading(boolean loading) {
        // false disables Send and hides the select-contact button so neither fires again mid-load;
        // true restores both.
        sendButton.setEnabled(loading);
        selectContactButton.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void showContacts(List<Contact> contacts) {
        // A new picker is built for each load; its listener is set before show so the first
        // selection is handled.
        ContactPicker picker = new ContactPicker();
        picker.setContacts(contacts);
        picker.onContactSelectedListener = contact -> onContactSelected(picker, contact);
        picker.show(getFragmentManager(), ContactPicker.TAG);
    }

    private void onContactSelected(ContactPicker picker, Contact contact) {
       // Stays empty when the contact has no numbers, and only the first number is ever tried.
       String phone = "";
        if (!contact.getPhones().isEmpty()) {
            // Phone book numbers are often formatted ("+1 555-010-0300"); the check takes digits only.
            phone = contact.getPhones().get(0).replaceAll("[\\s().-]", "");
        }
        if (Signer.isValidPhoneNumber(phone)) {
            Signer.sendSmsInvite(getContext(), phone, getString(R.string.fragment_invite_friend_invite_text));
        } else {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_phone_number_invalid), Toast.LENGTH_SHORT).show();
        }
        // Dismissed whether the invite was sent or rejected.
        picker.dismiss();
    }

    @Override
    public final void showError(String message) {
        // Long toast showing the message text unchanged.
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void showEmptyState() {
        // A toast rather than an empty picker when the contact list has no entries.
        Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_contact_list_is_empty), Toast.LENGTH_LONG).show();
    }


}
