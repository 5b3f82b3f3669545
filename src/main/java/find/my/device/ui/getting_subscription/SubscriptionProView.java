/*
 * Custom plan picker: it inflates its own layout into itself and turns taps on the terms, privacy
 * and details labels and on the buy button into calls on a single SubscriptionProViewListener. The
 * buy tap reports 0 when the month segment is checked and 1 otherwise. Each constructor clears the
 * fields and then calls initViews, so every inflation path is set up the same way.
 */
package find.my.device.ui.getting_subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import find.my.device.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SubscriptionProView extends ConstraintLayout {

    private TextView userTermsLabel;
    private TextView privacyPolicyLabel;
    private TextView detailsLabel;

    private SegmentedGroup periodTypesButtons;

    private TextView buyButton;

    /**
     * Null until setOnClickListener is called; each tap handler calls it without a null check, so
     * it has to be set before the user can tap anything.
     */
    private SubscriptionProViewListener listener;

    public interface SubscriptionProViewListener {
        void onUserTermsClicked();
        void onPrivacyPolicyClicked();
        void onDetailsClicked();
        void onPeriodSelected(int period);
    }

    public SubscriptionProView(Context context) {
        super(context);

        userTermsLabel = null;
        privacyPolicyLabel = null;
        detailsLabel = null;

        periodTypesButtons = null;

        buyButton = null;

        listener = null;

        initViews();
    }

    public SubscriptionProView(Context context, AttributeSet attrs) {
        super(context, attrs);

        userTermsLabel = null;
        privacyPolicyLabel = null;
        detailsLabel = null;

        periodTypesButtons = null;

        buyButton = null;

        listener = null;

        initViews();
    }

    public SubscriptionProView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        userTermsLabel = null;
        privacyPolicyLabel = null;
        detailsLabel = null;

        periodTypesButtons = null;

        buyButton = null;

        listener = null;

        initViews();
    }

    /**
     * Overloads View.setOnClickListener by parameter type; it stores the listener and registers no
     * click listener on this layout itself.
     */
    public void setOnClickListener(SubscriptionProViewListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children to this view, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.layout_subscription_pro, this);

        userTermsLabel = findViewById(R.id.layout_subscription_pro_user_terms_label);
        userTermsLabel.setOnClickListener(this::onUserTermsClicked);

        privacyPolicyLabel = findViewById(R.id.layout_subscription_pro_privacy_police_label);
        privacyPolicyLabel.setOnClickListener(this::onPrivacyPolicyClicked);

        detailsLabel = findViewById(R.id.layout_subscription_pro_details_label);
        detailsLabel.setOnClickListener(this::onDetailsClicked);

        // The segment group gets no listener; its checked id is read only when buy is tapped.
        periodTypesButtons = findViewById(R.id.layout_subscription_pro_period_types_buttons);

        buyButton = findViewById(R.id.layout_subscription_pro_buy_button);
        buyButton.setOnClickListener(this::onBuyClicked);
    }

    private void onUserTermsClicked(View view) {
        listener.onUserTermsClicked();
    }

    private void onPrivacyPolicyClicked(View view) {
        listener.onPrivacyPolicyClicked();
    }

    private void onDetailsClicked(View v) {
        listener.onDetailsClicked();
    }

    /**
     * Reads the checked segment at tap time: with the month button checked the result is 0, while
     * the year button, or no segment at all (id -1), gives 1.
     */
    private void onBuyClicked(View view) {
        listener.onPeriodSelected(
                (periodTypesButtons.getCheckedRadioButtonId() == R.id.layout_subscription_pro_period_month_button) ?
                0 : 1
        );
    }
}
