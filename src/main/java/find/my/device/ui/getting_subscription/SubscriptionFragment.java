/*
 * Hosts the subscription purchase screen. It inflates the layout, wires the plan picker's link and
 * buy callbacks, and drives a BillingProcessor that opens the store flow for a monthly or yearly
 * product. When the billing handler reports a purchase that carries purchase data, the token,
 * product id and selectedPeriod go to the presenter, which answers through showSuccess or
 * showError. The presenter is built at the end of onCreateView, started in onResume and stopped in
 * onPause. Store results reach the processor through onActivityResult, and the processor is
 * released in onDestroy.
 */
package find.my.device.ui.getting_subscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import find.my.device.App;
import find.my.device.R;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Logger;
import find.my.device.util.Signer;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.jakewharton.rxbinding2.view.RxView;

public class SubscriptionFragment extends BaseFragment implements GettingSubscriptionContract.SubscriptionView {

    /**
     * Serves both as the name returned by getFragmentName and as the log tag for every billing
     * event.
     */
    public static final String TAG = SubscriptionFragment.class.getCanonicalName();

    private View rootView;

    private SubscriptionProView proView;
    private ImageView backImageView;

    /**
     * Assigned both by attach and at the end of onCreateView; the lifecycle methods and the
     * purchase callback use it without a null check, so they rely on onCreateView having run.
     */
    GettingSubscriptionContract.SubscriptionPresenter presenter;
    /**
     * Created in onCreateView after the picker's listener is set; onPeriodSelected reads it only
     * when the buy button is tapped, which happens after onCreateView has returned.
     */
    BillingProcessor mBillingProcessor;
    /**
     * Written on the buy tap and read later in onProductPurchased; volatile makes the write
     * visible to whichever thread runs that callback.
     */
    volatile String selectedPeriod;

    /**
     * Called by the presenter's start() with itself.
     */
    @Override public void attach(GettingSubscriptionContract.SubscriptionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public String getFragmentName() {
        return TAG;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_getting_subscription, container, false);

        proView = rootView.findViewById(R.id.fragment_getting_subscription_pro_view);
        // This is the picker's own overload taking its listener interface, not the View click
        // listener.
        proView.setOnClickListener(new SubscriptionProView.SubscriptionProViewListener() {
            @Override public void onUserTermsClicked() {
                // Each link opens the URL held in a string resource through an ACTION_VIEW intent,
                // which hands it to whatever app handles that address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.user_terms)));
                startActivity(intent);
            }

            @Override public void onPrivacyPolicyClicked() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_police)));
                startActivity(intent);
            }

            @Override public void onDetailsClicked() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.subscription_details_pro)));
                startActivity(intent);
            }

            @Override public void onPeriodSelected(int period) {
                // The same value is stored whichever period was picked; only the product id below
                // depends on the choice.
                selectedPeriod = "3";

                // Period 0 maps to the one-month product id, and any other value, which the picker
                // sends as 1, maps to the one-year id.
                mBillingProcessor.subscribe(getActivity(),
                        (period == 0) ? "find.my.device.one_month_pro" : "find.my.device.one_year_pro");
            }
        });

        backImageView = rootView.findViewById(R.id.fragment_getting_subscription_back_image_view);

        // Events from the back image go to onBackClicked, which only asks the presenter to go
        // back.
        RxView.clicks(backImageView).subscribe(this::onBackClicked);

        // The check only shows a message; setup continues, and the processor is still created and
        // initialized.
        if (!BillingProcessor.isIabServiceAvailable(getContext())) {
            Signer.showMessage(App.getInstance(), "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }

        mBillingProcessor = BillingProcessor.newBillingProcessor(getContext(), "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override public void onProductPurchased(String productId, TransactionDetails details) {
                Logger.log(TAG, "onProductPurchased: " + productId);

                // A purchase is forwarded only when its purchase data exists. Otherwise only the
                // product id is logged, and nothing reaches the presenter.
                if (details != null && details.purchaseInfo != null && details.purchaseInfo.purchaseData != null) {
                    presenter.purchase(
                            details.purchaseInfo.purchaseData.purchaseToken,
                            productId,
                            selectedPeriod
                    );
                }
            }

            // Billing errors are only logged, so the view never shows them through showError.
            @Override public void onBillingError(int errorCode, Throwable error) {
                Logger.log(TAG, "onBillingError: " + Integer.toString(errorCode));
            }

            @Override public void onBillingInitialized() {
                Logger.log(TAG, "onBillingInitialized");
            }

            // Restoring history only logs the owned product and subscription counts and ids;
            // nothing here changes state or reaches the presenter.
            @Override public void onPurchaseHistoryRestored() {
                Logger.log(TAG, "onPurchaseHistoryRestored");

                Logger.log(TAG, "mBillingProcessor.listOwnedProducts().size(): " + mBillingProcessor.listOwnedProducts().size()
                );
                Logger.log(TAG, "mBillingProcessor.listOwnedSubscriptions().size(): " + mBillingProcessor.listOwnedSubscriptions().size()
                );

                for (String productId : mBillingProcessor.listOwnedProducts()) {
                    Logger.log(TAG, "Owned Managed Product: " + productId);
                }

                for (String subscriptionId : mBillingProcessor.listOwnedSubscriptions()) {
                    Logger.log(TAG, "Owned Subscription: " + subscriptionId);
                }
            }
        });

        // Starts the billing connection; onBillingInitialized only logs once it is ready.
        mBillingProcessor.initialize();

        // This replaces any presenter given through attach. start() later calls attach
        // with this same instance.
        presenter = new SubscriptionPresenterImpl(this);
        return rootView;
    }

    @Override public int getTitleRes() {
        return R.string.fragment_getting_subscription_title;
    }

    @Override public void onResume() {
        super.onResume();
        // start posts the screen's events and attaches the presenter to this view on every resume.
        presenter.start();
    }

    @Override public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override public void onDestroy() {
        // The processor is null if onCreateView never ran, so it is released only when it was
        // created.
        if (mBillingProcessor != null) {
            // unbind the billing service connection if it was initialized
            mBillingProcessor.release();
        }

        super.onDestroy();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super sees the result only when handleActivityResult returns false.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The signature matches the RxJava consumer that RxView.clicks delivers to, which allows the
     * throws clause.
     */
    private void onBackClicked(Object o) throws Exception {
        presenter.goBack();
    }

    @Override public void showSuccess() {
        Toast.makeText(getContext(), getString(R.string.fragment_getting_subscription_success), Toast.LENGTH_LONG)
                .show();
    }

    @Override public void showError(String errorText) {
        // The error text is passed as a format argument into the error string resource.
        Toast.makeText(getContext(), getString(R.string.fragment_getting_subscription_error, errorText), Toast.LENGTH_LONG)
                .show();
    }
}
