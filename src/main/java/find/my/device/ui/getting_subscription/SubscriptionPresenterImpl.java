/*
 * Carries the subscription screen's logic. start posts FALSE for event codes 101 and 102 and
 * attaches to the view, and stop posts TRUE for the same codes. purchase signs the stored profile
 * id, logs the purchase to Crashlytics and sends it to the API. The reply comes back through the
 * RxSchedulers transformer to handlePurchaseResponse or handleError, which report to the view; a
 * successful reply and goBack both post 199.
 */
package find.my.device.ui.getting_subscription;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import find.my.device.App;
import find.my.device.data.BaseResponse;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

public final class SubscriptionPresenterImpl implements GettingSubscriptionContract.SubscriptionPresenter {

    private GettingSubscriptionContract.SubscriptionView view;
    private EventBus eventBus;
    private ApiManager apiService;

    public SubscriptionPresenterImpl(GettingSubscriptionContract.SubscriptionView view) {
        this.view = view;

        eventBus = EventBus.getInstance();
        apiService = ApiManager.getInstance();
    }

    @Override public void start() {
        // stop posts TRUE for these same two codes, so start and stop come in pairs across resume
        // and pause.
        eventBus.post(101, Boolean.FALSE);
        eventBus.post(102, Boolean.FALSE);
        // This attaches itself to the view.
        view.attach(this);
    }

    @Override public void stop() {
        eventBus.post(101, Boolean.TRUE);
        eventBus.post(102, Boolean.TRUE);
        eventBus.unsubscribe(this);
    }

    @Override public void purchase(String purchaseToken, String subscriptionId, String subscriptionPeriod) {
        final String key = PreferenceStore.getProfileId();
        // The hash covers the profile id with a fixed salt appended, and it is sent alongside the
        // id so the request can be checked against it.
        final String hash = Signer.sign(key + "YOUR_SECRET_SALT");

        Crashlytics.log(
                Log.INFO,
                "IN_APP_PURCHASE_TAG",
                "Purchased by id=" + key + ", subscriptionId="
                        + subscriptionId + ", selected=" + subscriptionPeriod
        );

        // Network failures and thrown errors go to handleError, and every parsed reply goes to
        // handlePurchaseResponse.
        apiService.api.setAndroidPremiumNew(
                key,
                purchaseToken,
                App.getInstance().getPackageName(),
                subscriptionId,
                hash,
                subscriptionPeriod
        )
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::handlePurchaseResponse, this::handleError);
    }

    private void handlePurchaseResponse(BaseResponse response) throws Exception {
        if (response.success) {
            view.showSuccess();
            // 199 is also posted by goBack. An unsuccessful response posts nothing and only
            // shows the error text.
            eventBus.post(199, null);
        } else {
            view.showError(response.error);
        }
    }

    private void handleError(Throwable throwable) throws Exception {
        // The view shows the throwable's localized message as the error text.
        view.showError(throwable.getLocalizedMessage());
    }

    @Override public void goBack() {
        eventBus.post(199, null);
    }
}
