/*
 * Address-book entry with a name, contact and thumbnail URIs, and phone and email lists;
 * ContactsUploadRequest sends it to the server. The list getters create empty lists when needed,
 * and the nested comparator orders contacts by name.
 */
package find.my.device.data;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Contact {
    @SerializedName("name")
    public String name;

    @SerializedName("phones")
    @Expose
    private List<String> phones;

    @SerializedName("emails")
    @Expose
    private List<String> emails;

    @SerializedName("contactUri")
    private Uri contactUri;

    @SerializedName("thumbnailPhotoUri")
    public Uri thumbnailPhotoUri;

    public Contact() {}

    public Contact(String displayName, Uri contactUri, Uri thumbnailPhotoUri, List<String> phones, List<String> emails) {
        this.name = displayName;
        this.contactUri = contactUri;
        this.thumbnailPhotoUri = thumbnailPhotoUri;
        this.phones = phones;
        this.emails = emails;
    }

    /**
     * A null list, for example after the no-arg constructor or from JSON without "phones", is
     * replaced by an empty one and kept. Callers may therefore add to the returned list.
     */
    public final List<String> getPhones() {
        if (phones == null) this.phones = new ArrayList<>();
        return phones;
    }

    public final List<String> getEmails() {
        if (emails == null) this.emails = new ArrayList<>();
        return emails;
    }

    /**
     * This raw Comparator casts both arguments to Contact, so any other type throws
     * ClassCastException. A null name on the left throws NullPointerException.
     */
    public final static class ContactNameComparator implements Comparator {
        public final int compare(Object first, Object second) {
            Contact left = (Contact)first;
            Contact right = (Contact)second;
            return left.name.compareTo(right.name);
        }
    }
}
