package find.my.device.ui.getting_subscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import com.a.a.a.a.c;
import com.a.a.a.a.h;

public class SubscriptionFragment extends BaseFragment implements GettingSubscriptionContract.SubscriptionView {

    public static final String TAG = "find.my.device.ui.getting_subscription.b";

    private View rootView;

    private SubscriptionProView proView;
    private ImageView backImageView;

    GettingSubscriptionContract.SubscriptionPresenter presenter;
    c mBillingProcessor;
    /**
     * Volatile so the value written in the click handler is seen when the purchase callback reads
     * it.
     */
    volatile String selectedPeriod;

    /**
     * The argument must be a SubscriptionPresenter, or the cast throws.
     */
    @Override public void setPresenter(Object presenter) {
        this.presenter = (GettingSubscriptionContract.SubscriptionPresenter) presenter;
    }

    @Override public String getFragmentTag() {
        return TAG;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_getting_subscription, container, false);

        proView = rootView.findViewById(R.id.fragment_getting_subscription_pro_view);
        proView.setOnClickListener(new SubscriptionProView.SubscriptionProViewListener() {
            @Override public void onUserTermsClicked() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.user_terms)));
                a(intent);
            }

            @Override public void onPrivacyPolicyClicked() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.privacy_police)));
                a(intent);
            }

            @Override public void onDetailsClicked() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.subscription_details_pro)));
                a(intent);
            }

            @Override public void onPeriodSelected(int period) {
                // This is "3" whatever period was chosen. The month or year choice is carried only
                // by the product id below.
                selectedPeriod = "3";

                // Period 0 maps to the one_month_pro id and anything else to one_year_pro. This
                // runs only on click, after onCreateView has assigned mBillingProcessor.
                mBillingProcessor.a(k(),
                        (period == 0) ? "find.my.device.one_month_pro" : "find.my.device.one_year_pro",
                        "subs");
            }
        });

        backImageView = rootView.findViewById(R.id.fragment_getting_subscription_back_image_view);

        // Events from the back image go to onPurchaseResult, which only asks the presenter to hide
        // progress.
        com.b.a.b.a_2.a(backImageView).subscribe(this::onPurchaseResult);

        // The message is only shown; billing setup below goes ahead either way.
        if (!c.a(j())) {
            Signer.showMessage(App.getInstance(), "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }

        mBillingProcessor = new c(j(), "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new c.b_2() {
            @Override public void a(String productId, h details) {
                Logger.log(TAG, "onProductPurchased: " + productId);

                // A purchase is forwarded only when details.e.c exists. Otherwise only the product
                // id is logged, and nothing reaches the presenter.
                if (details != null && details.e != null && details.e.c != null) {
                    presenter.purchase(
                            details.e.c.g,
                            productId,
                            selectedPeriod
                    );
                }
            }

            @Override public void a(int errorCode) {
                Logger.log(TAG, "onBillingError: " + Integer.toString(errorCode));
            }

            @Override public void b() {
                Logger.log(TAG, "onBillingInitialized");
            }

            @Override public void a() {
                Logger.log(TAG, "onPurchaseHistoryRestored");

                Logger.log(TAG, "mBillingProcessor.listOwnedProducts().size(): " + mBillingProcessor.c_3
                                                                                                   .d()
                                                                                                   .size()
                );
                Logger.log(TAG, "mBillingProcessor.listOwnedSubscriptions().size(): " + mBillingProcessor
                                                                                               .d
                                                                                               .d()
                                                                                               .size()
                );

                // The history callback only logs owned ids and changes no state.
                for (String productId : mBillingProcessor.c_3.d()) {
                    Logger.log(TAG, "Owned Managed Product: " + productId);
                }

                for (String subscriptionId : mBillingProcessor.d.d()) {
                    Logger.log(TAG, "Owned Subscription: " + subscriptionId);
                }
            }
        });

        mBillingProcessor.b();

        // This replaces any presenter given through setPresenter. start() later calls setPresenter
        // with this same instance.
        presenter = new SubscriptionPresenterImpl(this);
        return rootView;
    }

    @Override public int getTitleResId() {
        return R.string.fragment_getting_subscription_title;
    }

    @Override public void o() {
        super.o();
        presenter.start();
    }

    @Override public void p() {
        super.p();
        presenter.stop();
    }

    @Override public void l_() {
        if (mBillingProcessor != null) {
            // unbind the billing service connection if it was initialized
            c billingProcessor = mBillingProcessor;
            // Unbind errors are only logged, so teardown continues and super.l_() always runs
            // last.
            if (billingProcessor.c() && billingProcessor.e != null) {
                try {
                    billingProcessor.a.unbindService(billingProcessor.e);
                } catch (Exception e) {
                    Log.e("iabv3", "Error in release", e);
                }
                billingProcessor.b = null;
            }
        }

        super.l_();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super sees the result only when mBillingProcessor.a returns false.
        if (!mBillingProcessor.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onPurchaseResult(Object o) throws Exception {
        presenter.hideProgress();
    }

    @Override public void showSuccess() {
        Toast.makeText(j(), a(R.string.fragment_getting_subscription_success), Toast.LENGTH_LONG)
                .show();
    }

    @Override public void showError(String errorText) {
        // errorText is substituted into the error string resource.
        Toast.makeText(j(), a(R.string.fragment_getting_subscription_error, errorText), Toast.LENGTH_LONG)
                .show();
    }
}
