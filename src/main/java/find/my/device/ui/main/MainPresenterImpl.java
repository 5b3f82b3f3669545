/*
 * Requests the new-message count each time the main screen starts, and schedules periodic sync
 * when it stops. start posts a loading flag as event 100 and calls the API with the stored profile
 * id and a signature over it. On success it stores the response and posts its id as event 401.
 */
package find.my.device.ui.main;

import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.service.SyncService;
import find.my.device.utility_api.ApiManager;
import find.my.device.util.Signer;

public final class MainPresenterImpl implements MainContract.MainPresenter {

    private MainContract.MainView view;
    private EventBus eventBus;
    private ApiManager api;

    public MainPresenterImpl(MainContract.MainView view) {
        this.view = view;
        eventBus = EventBus.getInstance();
        api = ApiManager.getInstance();
    }

    @Override
    public final void start() {
        // Event 100 is posted with true before the request, and with false only from the
        // completion or the error callback.
        eventBus.post(100, true);
        String id = PreferenceStore.getProfileId();

        // The signature is computed from the profile id with a fixed suffix appended. The returned
        // subscription is not stored, so stop does not cancel a request that is still running.
        api.getNewMessageCount(id, Signer.sign(id + "YOUR_API_SALT"))
                .subscribe(response -> onNewCountLoaded(response),
                        error -> handleError(error),
                        () -> resetLoading());
    }

    @Override
    public final void stop() {
        SyncService.enqueuePeriodic();
    }

    private static void onNewCountLoaded(BaseResponse response) throws Exception {
        // The whole response is stored as the last message count before listeners of event 401
        // receive its id.
        PreferenceStore.setLastMessageCount(response);
        EventBus.getInstance().post(401, response.id);
    }

    private void resetLoading() throws Exception {
        eventBus.post(100, false);
    }

    private static void handleError(Throwable error) throws Exception {
        EventBus.getInstance().post(100, false);
    }
}
