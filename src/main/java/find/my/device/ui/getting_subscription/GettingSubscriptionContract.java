/*
 * Defines the two-way contract for the subscription screen: the view attaches a presenter and
 * shows error text or success, while the presenter receives purchases and back navigation.
 */
package find.my.device.ui.getting_subscription;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface GettingSubscriptionContract {

    interface SubscriptionView extends Attachable<SubscriptionPresenter> {

        void showError(String errorText);

        void showSuccess();

    }

    interface SubscriptionPresenter extends Lifecycle {

        void purchase(String purchaseToken, String subscriptionId, String subscriptionPeriod);

        void goBack();

    }
}
