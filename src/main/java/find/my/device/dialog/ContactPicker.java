/*
 * Shows a bottom sheet with a list of contacts sorted by name and reports the tapped one to a
 * listener. setContacts copies and sorts the list, and onCreateView later hands it to
 * ContactsAdapter, so setContacts must run before the view is created for its list to appear.
 * ContactsFragment reuses the same adapter with a map of app users to mark rows with a label; here
 * the adapter gets null, so no row shows that label.
 */
package find.my.device.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import find.my.device.R;
import find.my.device.data.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Bottom sheet listing the phone book contacts by name; a tap hands the contact to the listener.
 */
public class ContactPicker extends BottomSheetDialogFragment {

    public static final String TAG = ContactPicker.class.getCanonicalName();

    private List<Contact> contacts = new ArrayList<>();
    public OnContactSelectedListener onContactSelectedListener;

    public void setContacts(List<Contact> contacts) {
        // Copies the list before sorting, so the caller's list keeps its order. A later call
        // replaces the field, but an adapter that has already been created keeps the earlier list.
        this.contacts = new ArrayList<>(contacts);
        Collections.sort(this.contacts, new Contact.ContactNameComparator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.dialog_contact_picker, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The lambda reads the listener field when a row is tapped, not when the view is built, so
        // a listener set after onCreateView is still used.
        recyclerView.setAdapter(new ContactsAdapter(contacts, null, contact -> onContactSelectedListener.onContactSelected(contact)));
        return recyclerView;
    }

    public interface OnContactSelectedListener {
        void onContactSelected(Contact contact);
    }

    /**
     * Rows of item_contact: photo, name and first phone (else first e-mail). Contacts that are keys
     * of appUsers (null for none) show the "uses the app" label.
     */
    public static class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Contact> contacts;
        /**
         * Only the keys are read, so any value type fits; ContactsFragment passes a map from
         * Contact to UserProfile.
         */
        private final Map<Contact, ?> appUsers;
        private final OnContactSelectedListener listener;

        public ContactsAdapter(List<Contact> contacts, Map<Contact, ?> appUsers, OnContactSelectedListener listener) {
            this.contacts = contacts;
            this.appUsers = appUsers;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Contact contact = contacts.get(position);
            View row = holder.itemView;
            Glide.with(row.getContext()).asBitmap()
                    .apply(new RequestOptions().placeholder(row.getResources().getDrawable(R.drawable.ic_man_user_image_stub)))
                    .load(contact.thumbnailPhotoUri).into((ImageView) row.findViewById(R.id.item_contact_thumbnail_image));
            ((TextView) row.findViewById(R.id.item_contact_name_text_view)).setText(contact.name);
            ((TextView) row.findViewById(R.id.item_contact_detail_text_view)).setText(!contact.getPhones().isEmpty()
                    ? contact.getPhones().get(0) : contact.getEmails().isEmpty() ? "" : contact.getEmails().get(0));
            row.findViewById(R.id.item_contact_app_user_text_view)
                    .setVisibility(appUsers != null && appUsers.containsKey(contact) ? View.VISIBLE : View.GONE);
            // Each bind sets a new listener that captures this row's contact, so a recycled row
            // never reports the contact it showed before.
            row.setOnClickListener(view -> listener.onContactSelected(contact));
        }
    }
}
