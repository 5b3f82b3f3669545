/*
 * Builds and styles the five-tab bottom bar for a BaseActivity and opens it on the map tab. A tap
 * on a new tab becomes a wiring dispatch code. A layout listener on the content view hides the bar
 * while that view is shrunk, and an EventBus subscription on code 401 puts the incoming count on
 * the messages tab. setup needs the activity's content view to exist.
 */
package find.my.device.navigation;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import find.my.device.R;
import find.my.device.events.EventBus;
import find.my.device.ui.BaseActivity;
import find.my.device.ui.getting_subscription.SubscriptionFragment;

final public class NavigationSetup {

    public static void setup(AHBottomNavigation bottomNavigation, final BaseActivity activity) {
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.friends, R.drawable.ic_friends_tabbar_disabled, R.color.white);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.messages, R.drawable.ic_message_tabbar_disabled, R.color.white);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.map, R.drawable.ic_map_tabbar_disabled, R.color.white);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.contacts, R.drawable.ic_contacts_tabbar_disabled, R.color.white);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.profile, R.drawable.ic_profile_tabbar_disabled, R.color.white);

        // The order of the items fixes the positions onTabSelected maps: 0 friends, 1 messages, 2
        // map, 3 contacts, 4 profile.
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item5);
        // Active and inactive titles get the same size, so a label does not grow when its tab is
        // selected.
        float textSize = activity.getResources().getDimension(R.dimen.bottom_navigation_text_size_forced_inactive);
        bottomNavigation.setTitleTextSize(textSize, textSize);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setAccentColor(ContextCompat.getColor(activity, R.color.colorAccent));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(activity, R.color.gray800));
        bottomNavigation.setForceTint(false);
        bottomNavigation.setNotificationBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        // Position 2 is the map tab. It is selected before the listener is attached on the next
        // line, so this selection dispatches nothing.
        bottomNavigation.setCurrentItem(2);

        bottomNavigation.setOnTabSelectedListener((position, wasSelected) -> onTabSelected(activity, position, wasSelected));

        // android.R.id.content is the activity's content root, and its height drops when the
        // window is resized, for example for the soft keyboard.
        final View contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> updateVisibility(activity, contentView, bottomNavigation));

        // Event 401 carries the message count, shown as a badge on tab 1.
        EventBus.getInstance().subscribe(401, activity, count -> onNotificationCount(bottomNavigation, count));
    }

    /**
     * A tap on the tab that is already selected is ignored. Otherwise tabs 0 to 4 dispatch 203,
     * 205, 200, 204 or 201. The method returns true for every position.
     */
    private static boolean onTabSelected(BaseActivity activity, int position, boolean wasSelected) {
        if (!wasSelected) {
            switch (position) {
                case 0:
                    activity.wiring.dispatch(203);
                    break;

                case 1:
                    activity.wiring.dispatch(205);
                    break;

                case 2:
                    activity.wiring.dispatch(200);
                    break;

                case 3:
                    activity.wiring.dispatch(204);
                    break;

                case 4:
                    activity.wiring.dispatch(201);
                    break;
            }
        }

        return true;
    }

    // Hides the bar while the content view is shrunk by more than 300px (e.g. by the soft keyboard).
    private static void updateVisibility(BaseActivity activity, View contentView, AHBottomNavigation bottomNavigation) {
        // The bar is left as it is when no fragment tag is set or the subscription screen is
        // showing.
        if (activity.currentTag == null || activity.currentTag.equals(SubscriptionFragment.TAG)) return;

        // With a root height of 1920, a content height of 1100 gives 820 > 300 and hides the bar;
        // 1776 gives 144 and shows it.
        int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
        if (heightDiff > 300) {
            bottomNavigation.setVisibility(View.GONE);
        } else {
            bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast fails if the event carries anything other than a String, and a null count throws on
     * equals.
     */
    private static void onNotificationCount(AHBottomNavigation bottomNavigation, Object objCount) throws Exception {
        final String count = (String) objCount;

        // Both "0" and "" clear the badge by setting an empty notification on tab 1; "3" shows 3.
        if (!count.equals("0") && !count.isEmpty()) {
            bottomNavigation.setNotification(count, 1);
        } else {
            bottomNavigation.setNotification("", 1);
        }
    }
}
