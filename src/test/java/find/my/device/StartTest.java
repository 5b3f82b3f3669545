/*
 * Checks where SplashActivity leads at launch: to AuthActivity on the sign-type screen when no
 * profile is stored, and to MainActivity on the map tab when one is. startedClass() turns the next
 * started intent into its activity class without taking it off the queue.
 */
package find.my.device;

import android.app.Activity;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.robolectric.Robolectric;

import find.my.device.ui.auth.AuthActivity;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.map.MapFragment;
import find.my.device.ui.signtype.SignTypeFragment;
import find.my.device.ui.splash.SplashActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> startedClass(Activity from) {
        try {
            // peekNextStartedActivity leaves the intent queued; an unknown class name becomes an
            // AssertionError, so no checked exception escapes.
            return (Class<? extends Activity>) Class.forName(shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutProfileTheSignTypeScreenShows() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash has already finished by the end of setup(), so routing happens during
        // activity start-up.
        assertTrue(splash.isFinishing());
        AuthActivity auth = next(splash, AuthActivity.class);
        assertTrue(screen(auth) instanceof SignTypeFragment);
    }

    @Test
    public void withProfileTheMapShowsWithFiveTabs() {
        // A stored profile holding a real server id is what makes the splash skip sign-in.
        storeProfile(server.addUser("Ann", "ann@example.com", "secret"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = next(splash, MainActivity.class);
        assertTrue(screen(main) instanceof MapFragment);
        AHBottomNavigation bar = main.getBottomNavigation();
        assertEquals(5, bar.getItemsCount());
        // Of the five items, index 2 (the middle one) is selected for the map.
        assertEquals(2, bar.getCurrentItem());
    }
}
