/*
 * Turns the two choices into event-bus posts with no payload: 214 for sign-in and 212 for sign-up.
 * start() attaches the presenter to the view, and stop() unsubscribes it from the bus.
 */
package find.my.device.ui.signtype;

import find.my.device.events.EventBus;
import find.my.device.utility_api.ApiManager;

public final class SignTypePresenterImpl implements SignTypeContract.SignTypePresenter {

    private SignTypeContract.SignTypeView view;

    private EventBus eventBus;
    private ApiManager apiManager;

    public SignTypePresenterImpl(SignTypeContract.SignTypeView view) {
        // Init fields
        this.view = view;

        eventBus = EventBus.getInstance();
        apiManager = ApiManager.getInstance();
    }

    @Override
    public void start() {
        view.attach(this);
    }

    @Override
    public void stop() {
        eventBus.unsubscribe(this);
    }

    @Override
    public void showSignIn() {
        eventBus.post(214, null);
    }

    @Override
    public void showSignUp() {
        eventBus.post(212, null);
    }
}
