/*
 * Checks MainActivity's frame: the five bottom-bar tabs, hiding the bar while the keyboard shrinks
 * the content, the unread-message badge, the toolbar menu of each screen, and back navigation
 * including the two-press exit. Each test signs in a user created through MapTest.user and drives
 * the activity with openTab, clicks, pause/resume and back presses. Server calls made through
 * serverGet prepare the message state, and server.fail forces error paths.
 */
package find.my.device;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import find.my.device.ui.contacts.ContactsFragment;
import find.my.device.ui.dialogs.DialogsFragment;
import find.my.device.ui.friends.FriendsFragment;
import find.my.device.ui.invite.InviteFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.map.MapFragment;
import find.my.device.ui.profile2.ProfileInfoFragment;
import find.my.device.ui.searchuser.SearchUserFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void bottomBarOpensTheFiveScreensAndHidesWhileTheKeyboardShrinksTheContent() {
        MainActivity a = startMain(MapTest.user("Tabs"));
        AHBottomNavigation bar = a.getBottomNavigation();
        Class<?>[] screens = {FriendsFragment.class, DialogsFragment.class, MapFragment.class, ContactsFragment.class, ProfileInfoFragment.class};
        // Tabs are opened in the order 0, 1, 3, 4, 2 so the loop ends on the map; each tab index
        // is also its index in the screens array.
        for (int tab : new int[]{0, 1, 3, 4, 2}) {
            openTab(a, tab);
            assertEquals(screens[tab], screen(a).getClass());
        }
        Fragment map = screen(a);
        openTab(a, 2);
        // Selecting the tab that is already open keeps the same fragment instance instead of
        // creating a new one.
        assertSame(map, screen(a));

        View content = a.findViewById(android.R.id.content);
        int full = content.getRootView().getHeight();
        // Shrinking the content by 301 pixels hides the bar, and 300 shows it again, so the bar
        // hides only when the shrink exceeds 300 pixels.
        content.layout(0, 0, content.getWidth(), full - 301);
        // The layout alone is not seen until the global-layout listeners run, so the test
        // dispatches them by hand.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, bar.getVisibility());
        content.layout(0, 0, content.getWidth(), full - 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void badgeFollowsTheNewMessageCountOnResume() {
        String me = MapTest.user("Badge"), other = MapTest.user("Writer");
        serverGet("NewMessage", "userIdFrom=" + other + "&userIdTo=" + me + "&body=hi");
        // The second message's id is pulled from its JSON answer with the regular expression
        // below, so that only that message is marked old.
        String second = serverGet("NewMessage", "userIdFrom=" + other + "&userIdTo=" + me + "&body=again");
        storeProfile(me);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AHBottomNavigation bar = c.get().getBottomNavigation();
        // The badge count appears as its own line after "Messages" in the bar's text.
        assertEquals("Friends\nMessages\n2\nMap\nContacts\nProfile\n", texts(bar));

        serverGet("setold", "id=" + second.replaceAll(".*\"id\":\"(\\d+)\".*", "$1"));
        // Pausing and resuming asks for the count again, so the badge drops to 1 after one message
        // is marked old.
        c.pause().resume();
        idle();
        assertEquals("Friends\nMessages\n1\nMap\nContacts\nProfile\n", texts(bar));
        post(401, "0");
        // After post(401, "0") the count line disappears rather than reading 0.
        assertEquals("Friends\nMessages\nMap\nContacts\nProfile\n", texts(bar));

        post(207, null); // a screen that loads nothing itself, so only the count request shows the progress
        server.fail("getnewmessage");
        c.pause().resume();
        idle();
        // When the count request fails, the progress still ends.
        assertFalse(loading(c.get()));
    }

    @Test
    public void toolbarMenuFollowsTheScreenAndHomeGoesBack() {
        MainActivity a = startMain(MapTest.user("Menu"));
        Menu menu = a.getToolbar().getMenu();
        assertNotNull(menu.findItem(R.id.action_map_refresh));
        assertNotNull(menu.findItem(R.id.action_map_filter));
        openTab(a, 0);
        // The map's menu items go away when another tab opens, because the menu is rebuilt for
        // each screen.
        assertNull(menu.findItem(R.id.action_map_refresh));
        shadowOf(a).clickMenuItem(R.id.action_friends_search);
        idle();
        assertTrue(screen(a) instanceof SearchUserFragment);
        assertEquals(0, menu.size());
        // The search screen has an empty menu and shows the up arrow; home returns to the friends
        // tab and restores its menu.
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(screen(a) instanceof FriendsFragment);
        assertNotNull(menu.findItem(R.id.action_friends_search));
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void backReturnsToThePreviousScreenAndOnTheRootNeedsASecondPressWithin2s() throws InterruptedException {
        MainActivity a = startMain(MapTest.user("Back"));
        click(screen(a).getView(), R.id.fragment_map_find_button);
        // The find button opens the search screen, and post(209, null) then leads on to the invite
        // screen, so two screens are stacked above the map.
        post(209, null);
        assertTrue(screen(a) instanceof InviteFragment);
        a.onBackPressed();
        idle();
        assertTrue(screen(a) instanceof SearchUserFragment);
        a.onBackPressed();
        idle();
        assertTrue(screen(a) instanceof MapFragment);

        a.onBackPressed();
        // The first back press on the root screen only shows the toast and does not finish the
        // activity.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the window is measured with System.currentTimeMillis()
        // This press comes after the 2-second window has passed, so it only starts a new window;
        // the press straight after it finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
