/*
 * Starts the app from SplashActivity against the test server and prints the server address, the
 * activity and screen that end up showing, the toolbar title and all visible text.
 */
package find.my.device;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import find.my.device.ui.BaseActivity;
import find.my.device.ui.splash.SplashActivity;

/** The README's start command: launches SplashActivity against the server stand-in and prints the screen that shows. */
public class LaunchApp extends AppTest {

    @Test
    public void launch() {
        String profile = System.getProperty("launch.profile");
        // The profile comes from the launch.profile system property; when that is absent, nothing
        // is stored before the splash starts.
        if (profile != null) storeProfile(profile);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Reads which activity the splash started and builds that activity with next().
        Class<? extends Activity> type = StartTest.startedClass(splash);
        BaseActivity activity = (BaseActivity) next(splash, type);
        System.out.println("server: " + server.url());
        System.out.println("activity: " + activity.getClass().getSimpleName() + ", screen: "
                + screen(activity).getClass().getSimpleName() + ", title: " + activity.getSupportActionBar().getTitle());
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
