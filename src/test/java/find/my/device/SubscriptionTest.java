/*
 * Tests the subscription screen, which is opened over MainActivity's Profile tab by posting 216
 * and uses the real anjlab BillingProcessor. Under Robolectric that processor finds no billing
 * service. The tests check the offers, the links and the hiding of the toolbar and bottom bar.
 * They also check that a purchase result given to MainActivity is refused, and what the fragment
 * sends as setAndroidPremiumNew when its billing handler reports a purchase. subscription() must
 * run first, because it sets the id that level() reads.
 */
package find.my.device;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import find.my.device.ui.getting_subscription.SubscriptionFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.profile2.ProfileInfoFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Subscription screen (216): offers, buying through the real anjlab BillingProcessor, and what reaches the server. */
public class SubscriptionTest extends AppTest {

    /**
     * A purchase JSON for the monthly product with purchase token tok-1; it serves both as the
     * intent's purchase data and as the PurchaseInfo given to the handler.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"find.my.device\","
            + "\"productId\":\"find.my.device.one_month_pro\",\"purchaseTime\":1,\"purchaseState\":0,"
            + "\"developerPayload\":\"subs:find.my.device.one_month_pro\",\"purchaseToken\":\"tok-1\",\"autoRenewing\":true}";

    /**
     * Server id of the test user, set by subscription().
     */
    private String id;

    /** Ann on the Profile tab; then the subscription screen opens the way the map's offer opens it (216). */
    private MainActivity subscription() {
        id = server.addUser("Ann", "ann@example.com", "secret");
        // Tab index 4 is the Profile tab; the screen reached by posting 216 must then be
        // SubscriptionFragment.
        MainActivity main = openTab(startMain(id), 4);
        post(216, 0);
        assertTrue(screen(main) instanceof SubscriptionFragment);
        return main;
    }

    private String level() {
        // Reads the server record's premium field as a string; "0" is the level expected whenever
        // nothing was granted.
        return server.user(id).get("premium").getAsString();
    }

    @Test
    public void offersAreShownWithTheirLinksAndBackReturns() {
        MainActivity main = subscription();
        View root = screen(main).getView();
        String shown = texts(root);
        // The three labels must appear together and in this order in the joined texts.
        assertTrue(shown, shown.contains("Month\nYear\nSubscribe\n"));
        // The subscription screen hides both the toolbar and the bottom navigation, and the back
        // button brings them back.
        assertEquals(View.GONE, main.getToolbar().getVisibility());
        assertEquals(View.GONE, main.getBottomNavigation().getVisibility());
        // No Play store here: the library reports billing unavailable.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));

        click(root, R.id.layout_subscription_pro_user_terms_label);
        assertEquals("https://server.example/terms.html", shadowOf(main).getNextStartedActivity().getDataString());
        click(root, R.id.layout_subscription_pro_privacy_police_label);
        assertEquals("https://server.example/privacy.html", shadowOf(main).getNextStartedActivity().getDataString());
        click(root, R.id.layout_subscription_pro_details_label);
        assertEquals("https://server.example/subscription.html", shadowOf(main).getNextStartedActivity().getDataString());

        click(root, R.id.fragment_getting_subscription_back_image_view);
        assertTrue(screen(main) instanceof ProfileInfoFragment);
        assertEquals(View.VISIBLE, main.getToolbar().getVisibility());
        assertEquals(View.VISIBLE, main.getBottomNavigation().getVisibility());
    }

    @Test
    public void withoutAStoreBuyingGrantsNothing() {
        MainActivity main = subscription();
        View root = screen(main).getView();
        // Cleared so that the null check below only sees activities started by the buy click.
        shadowOf(main).clearNextStartedActivities();
        click(root, R.id.layout_subscription_pro_period_month_button);
        click(root, R.id.layout_subscription_pro_buy_button);
        // With billing unavailable, the buy click starts no purchase flow.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A purchase result that Play did not sign, handed on by MainActivity: the license-key check refuses it.
        ShadowLog.clear();
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        main.onActivityResult(32459, Activity.RESULT_OK, forged);
        idle();
        // The refusal shows only as the billing error logged under the fragment's TAG; no premium
        // call is made, and the level stays "0".
        assertTrue(ShadowLog.getLogsForTag(SubscriptionFragment.TAG).stream().anyMatch(l -> l.msg.equals("onBillingError: 102")));
        assertEquals(0, callCount("setAndroidPremiumNew", id));
        assertEquals("0", level());
        assertTrue(screen(main) instanceof SubscriptionFragment);
    }

    @Test
    public void onlyAPurchaseWithPurchaseDataReachesTheServer() throws Exception {
        MainActivity main = subscription();
        SubscriptionFragment fragment = (SubscriptionFragment) screen(main);
        click(fragment.getView(), R.id.layout_subscription_pro_period_month_button);
        click(fragment.getView(), R.id.layout_subscription_pro_buy_button);
        // The handler is taken out of the library by reflection, so purchase callbacks can be made
        // without a store.
        BillingProcessor.IBillingHandler handler = handler(fragment);

        // A purchase callback with null details sends nothing to the server.
        handler.onProductPurchased("find.my.device.one_month_pro", null);
        idle();
        assertEquals(0, callCount("setAndroidPremiumNew", id));

        // With details, exactly one request goes out, carrying the token, package, product id and
        // status "3" taken from the purchase JSON.
        handler.onProductPurchased("find.my.device.one_month_pro", new TransactionDetails(new PurchaseInfo(PURCHASE, "c2ln")));
        idle();
        assertEquals(1, callCount("setAndroidPremiumNew", id));
        String call = lastCall("setAndroidPremiumNew");
        assertTrue(call, call.contains("\"purchaseToken\":\"tok-1\"") && call.contains("\"packageName\":\"find.my.device\"")
                && call.contains("\"subscriptionId\":\"find.my.device.one_month_pro\"") && call.contains("\"status\":\"3\""));
        // The stand-in cannot verify a store purchase: the level stays, the user sees why and stays on the screen.
        assertEquals("The purchase failed: The purchase could not be verified", ShadowToast.getTextOfLatestToast());
        // The server did not verify the purchase, so the level stays "0" and the screen stays
        // open.
        assertEquals("0", level());
        assertTrue(screen(main) instanceof SubscriptionFragment);
    }

    /** The handler the fragment gave its BillingProcessor (the library keeps it private). */
    private static BillingProcessor.IBillingHandler handler(SubscriptionFragment fragment) throws Exception {
        // Both lookups rely on private field names, mBillingProcessor in the fragment and
        // eventHandler in the library; a rename of either throws NoSuchFieldException.
        Field bp = SubscriptionFragment.class.getDeclaredField("mBillingProcessor");
        bp.setAccessible(true);
        Field h = BillingProcessor.class.getDeclaredField("eventHandler");
        h.setAccessible(true);
        return (BillingProcessor.IBillingHandler) h.get(bp.get(fragment));
    }
}
