package find.my.device;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import find.my.device.events.EventBus;
import find.my.device.ui.BaseActivity;
import find.my.device.ui.main.MainActivity;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the server stand-in on a free port, the app pointed at it, and helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    /** What the server stand-in's fail() makes a request end with. */
    protected static final String SERVER_ERROR = "HTTP 500 Internal Server Error";

    /** Errors that RxJava could hand to no handler: on a device each one ends the app. */
    private static final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("api.url", server.url());
        } else server.reset();
        // Network calls run on the calling thread; their results still arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        crashes.clear();
        RxJavaPlugins.setErrorHandler(crashes::add);
    }

    @After
    public void noCrash() {
        assertTrue("the app crashed: " + crashes, crashes.isEmpty());
    }

    /** Whether the activity's progress bar shows. */
    protected static boolean loading(BaseActivity activity) {
        return activity.getProgressBar().getVisibility() == View.VISIBLE;
    }

    /** Runs main-looper tasks one at a time until the screen shown is of the type and resumed; later tasks stay queued. */
    protected static <T extends Fragment> T resumedBeforeIdle(BaseActivity activity, Class<T> type) {
        while (!(type.isInstance(screen(activity)) && screen(activity).isResumed())) shadowOf(Looper.getMainLooper()).runOneTask();
        return type.cast(screen(activity));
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

    /** Taps a bottom-bar tab (0 friends, 1 messages, 2 map, 3 contacts, 4 profile) and returns the activity. */
    protected static MainActivity openTab(MainActivity main, int tab) {
        main.getBottomNavigation().setCurrentItem(tab);
        idle();
        return main;
    }

    /** The GoogleMap of the map fragment a screen holds. */
    protected static GoogleMap map(Fragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment child : screen.getChildFragmentManager().getFragments())
            if (child instanceof SupportMapFragment) ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** An app string resource, formatted with the arguments. */
    protected static String string(int id, Object... args) { return RuntimeEnvironment.getApplication().getString(id, args); }

    /** Grants the app these runtime permissions. */
    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Grants fine and coarse location. */
    protected static void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Grants what taking a photo needs: storage and camera. */
    protected static void grantCameraAndStorage() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A GET to the server stand-in, as another client would send it (seeding and reading back); returns the answer. */
    protected static String serverGet(String endpoint, String query) {
        try (InputStream in = new URL(server.url() + endpoint + "?" + query).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** {@link #serverGet} with the query made of name, value pairs, the values URL-encoded. */
    protected static String serverGetEncoded(String endpoint, String... namesAndValues) {
        StringBuilder q = new StringBuilder();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2)
                q.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return serverGet(endpoint, q.substring(1));
    }

    /** How many requests the server got that start with the prefix ("endpoint {params"). */
    protected static long callCountByPrefix(String prefix) {
        return server.calls().stream().filter(c -> c.startsWith(prefix)).count();
    }

    /** How many requests the server got to the endpoint. */
    protected static long callCount(String endpoint) {
        return callCountByPrefix(endpoint + " ");
    }

    /** How many requests to the endpoint named the value (as a quoted string anywhere in the params). */
    protected static long callCount(String endpoint, String value) {
        return server.calls().stream().filter(c -> c.startsWith(endpoint + " ") && c.contains("\"" + value + "\"")).count();
    }

    /** The last request to the endpoint, or null. */
    protected static String lastCall(String endpoint) {
        return server.calls().stream().filter(c -> c.startsWith(endpoint + " ")).reduce((a, b) -> b).orElse(null);
    }

    /** The last request to the endpoint that named the value (as a quoted string anywhere in the params), or null. */
    protected static String lastCall(String endpoint, String value) {
        return server.calls().stream().filter(c -> c.startsWith(endpoint + " ") && c.contains("\"" + value + "\"")).reduce((a, b) -> b).orElse(null);
    }

    /** The device's phone book as Signer.getContacts() reads it: contacts, then their phones and e-mails. */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>(); // id, name, phone or null, e-mail or null

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] r : rows)
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) cursor.addRow(new Object[]{r[0], r[1], null});
                else if (r[0].equals(args[0]) && uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && r[2] != null) cursor.addRow(new Object[]{r[2]});
                else if (r[0].equals(args[0]) && uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && r[3] != null) cursor.addRow(new Object[]{r[3]});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Installs an empty PhoneBook as the device's contacts provider. */
    protected static void emptyPhoneBook() {
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact to the PhoneBook; phone and e-mail may be null. */
    protected static void contact(String name, String phone, String email) {
        PhoneBook.rows.add(new String[]{String.valueOf(PhoneBook.rows.size() + 1), name, phone, email});
    }
}
