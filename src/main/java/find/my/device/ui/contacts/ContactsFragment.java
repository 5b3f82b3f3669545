/*
 * Shows the device contacts sorted by name, uploads them and marks the ones the server returns as
 * app users. Each resume checks the contacts permission: when granted it loads, on the first
 * refusal it asks once, and after that it shows an empty list with a denial message. load sends
 * the contacts with a signature to syncContacts, and showContacts matches every returned profile
 * to contacts by phone or e-mail. A tap then posts the matched profile under 210, or opens
 * ContactDialog, whose callbacks send an invite by e-mail or SMS or post the contact under 217.
 */
package find.my.device.ui.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import find.my.device.R;
import find.my.device.data.Contact;
import find.my.device.data.ContactsUploadRequest;
import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.dialog.ContactDialog;
import find.my.device.dialog.ContactPicker;
import find.my.device.events.EventBus;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts tab: the phone book, uploaded with syncCont; contacts who use the app are marked and
 * open their profile (210), the others open ContactDialog.
 */
public class ContactsFragment extends BaseFragment implements ContactDialog.ContactListener {

    public static final String TAG = ContactsFragment.class.getCanonicalName();

    /**
     * Rebuilt on every showContacts; keyed by Contact, so lookups depend on Contact's equals and
     * hashCode.
     */
    private final Map<Contact, UserProfile> appUsers = new HashMap<>();
    private RecyclerView recyclerView;
    private TextView messageTextView;
    /**
     * Kept in the fragment instance, so the permission dialog appears at most once per instance.
     */
    private boolean permissionAsked;
    private Contact selectedContact;
    private ContactDialog contactDialog;

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_contacts_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        messageTextView = rootView.findViewById(R.id.fragment_contacts_message_text_view);
        recyclerView = rootView.findViewById(R.id.fragment_contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissionAndLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a device the screen resumes after the permission dialog and checks again there.
        if (isResumed()) checkPermissionAndLoad();
    }

    private void checkPermissionAndLoad() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            load();
        } else if (!permissionAsked) {
            permissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            // The list is empty here, so the denial message is always visible.
            showContacts(new ArrayList<>(), new ArrayList<>(), R.string.fragment_contacts_permission_denied);
        }
    }

    private void load() {
        // Copied into a new list, so sorting leaves the list returned by Signer unchanged.
        List<Contact> contacts = new ArrayList<>(Signer.getContacts());
        Collections.sort(contacts, new Contact.ContactNameComparator());
        EventBus.getInstance().post(100, true);
        String me = PreferenceStore.getProfileId();
        ApiManager.getInstance().api.syncContacts(new ContactsUploadRequest(me, Signer.sign(me + "SIGNING_SALT_PLACEHOLDER"), contacts))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(users -> showContacts(contacts, users, R.string.fragment_contacts_empty), error -> {
                    EventBus.getInstance().post(100, false);
                    showContacts(contacts, new ArrayList<>(), R.string.fragment_contacts_error);
                }, () -> EventBus.getInstance().post(100, false));
    }

    private void showContacts(List<Contact> contacts, List<UserProfile> users, int message) {
        appUsers.clear();
        // Every contact is compared with every user; if one contact matches several users, the
        // last match wins.
        for (Contact contact : contacts)
            for (UserProfile user : users)
                if (isSamePerson(contact, user)) appUsers.put(contact, user);
        recyclerView.setAdapter(new ContactPicker.ContactsAdapter(contacts, appUsers, this::onContactClicked));
        messageTextView.setText(message);
        // Shown for an empty list or for the error message; with contacts and the normal empty
        // message it stays hidden.
        messageTextView.setVisibility(contacts.isEmpty() || message == R.string.fragment_contacts_error ? View.VISIBLE : View.GONE);
    }

    // Phones are compared by their last 10 digits (so with or without a country code), e-mails
    // ignoring case.
    private static boolean isSamePerson(Contact contact, UserProfile user) {
        String userPhone = lastDigits(user.phoneNumber);
        for (String phone : contact.getPhones())
            if (!userPhone.isEmpty() && userPhone.equals(lastDigits(phone))) return true;
        for (String email : contact.getEmails())
            if (email.equalsIgnoreCase(user.email)) return true;
        return false;
    }

    private static String lastDigits(String phone) {
        // Example: "+1 (555) 010-0199" strips to 15550100199, eleven digits, and keeps 5550100199;
        // ten or fewer digits are kept whole.
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private void onContactClicked(Contact contact) {
        UserProfile user = appUsers.get(contact);
        if (user != null) {
            EventBus.getInstance().post(210, user);
            return;
        }
        // Kept for onLocationByPhone, which posts this contact once the dialog is closed.
        selectedContact = contact;
        contactDialog = new ContactDialog();
        contactDialog.contact = contact;
        contactDialog.listener = this;
        contactDialog.show(getFragmentManager(), ContactDialog.TAG);
    }

    @Override
    public void onInviteByEmail(String email) {
        contactDialog.dismiss();
        Signer.sendEmailInvite(getContext(), email, getString(R.string.fragment_invite_friend_invite_text));
    }

    @Override
    public void onInviteByPhone(String phone) {
        contactDialog.dismiss();
        Signer.sendSmsInvite(getContext(), phone, getString(R.string.fragment_invite_friend_invite_text));
    }

    @Override
    public void onLocationByEmail() {
        // Both location choices do the same thing: close the dialog and post the selected contact
        // under 217.
        onLocationByPhone();
    }

    @Override
    public void onLocationByPhone() {
        contactDialog.dismiss();
        EventBus.getInstance().post(217, selectedContact);
    }
}
