package find.my.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import find.my.device.events.EventBus;
import find.my.device.ui.BaseActivity;
import find.my.device.ui.main.MainActivity;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the server stand-in on a free port, the app pointed at it, and helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("api.url", server.url());
        } else server.reset();
        // Network calls run on the calling thread; their results still arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    /** Runs the main looper until nothing is left to do now. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the main looper (timers, delayed posts). */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    protected static void storeProfile(String id) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("profileId", id).commit();
    }

    /** Stores the given id as the app's profile and opens MainActivity. */
    protected MainActivity startMain(String id) {
        storeProfile(id);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Follows the activity that {@code from} started. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getName() + " but got " + intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void post(int code, Object payload) {
        EventBus.getInstance().post(code, payload);
        idle();
    }

    protected static Fragment screen(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(activity.getFragmentContainerId());
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The texts of the visible TextViews under a view, in order, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
