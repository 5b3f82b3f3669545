package find.my.device.ui.signtype;

import find.my.device.event.EventBus;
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
        view.setPresenter(this);
    }

    @Override
    public void stop() {
        eventBus.register(this);
    }

    @Override
    public void showSignUp() {
        eventBus.post(214, null);
    }

    @Override
    public void showSignIn() {
        eventBus.post(212, null);
    }
}
