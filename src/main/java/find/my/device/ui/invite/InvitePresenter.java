/*
 * Loads contacts through Signer synchronously on the calling thread and reports the result to the
 * view, bracketing the work with setLoading(false) and setLoading(true).
 */
package find.my.device.ui.invite;

import find.my.device.events.EventBus;
import find.my.device.data.Contact;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;

import java.util.List;

public final class InvitePresenter implements InviteContract.InvitePresenterActions {

    private EventBus eventBus;
    private ApiManager utilityApi;

    private InviteContract.InviteView view;

    public InvitePresenter(InviteContract.InviteView view) {
        this.view = view;
        this.eventBus = EventBus.getInstance();
        this.utilityApi = ApiManager.getInstance();
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        // Unsubscribes from the shared EventBus; start() subscribes nothing.
        eventBus.unsubscribe(this);
    }

    @Override
    public void loadContacts() {
        view.setLoading(false);
        try {
            List<Contact> contactList = Signer.getContacts();
            if (contactList.isEmpty()) {
                view.showEmptyState();
            } else {
                view.showContacts(contactList);
            }
        } catch (Exception e) {
            // Any exception becomes an error toast carrying its localized message.
            view.showError(e.getLocalizedMessage());
        } finally {
            // Runs after success, an empty list or an exception, so the view's controls always
            // come back.
            view.setLoading(true);
        }
    }
}
