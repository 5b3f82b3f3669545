/*
 * Pairs the invite screen with its presenter: the view toggles loading and shows contacts, an
 * empty state or an error, while the presenter loads contacts.
 */
package find.my.device.ui.invite;

import find.my.device.data.Contact;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface InviteContract {
    interface InviteView extends Attachable<InvitePresenterActions> {
        void setLoading(boolean loading);
        void showContacts(List<Contact> contacts);
        void showEmptyState();
        void showError(String message);

    }

    interface InvitePresenterActions extends Lifecycle {
        void loadContacts();
    }
}
