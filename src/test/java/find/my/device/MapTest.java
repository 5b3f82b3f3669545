/*
 * Robolectric tests that drive the main activity's map screen against the shared test server.
 * Helpers create users and two-way friendships, optionally give friends a server position, fake a
 * GPS fix and a signed-in name, and read back markers, dialogs, shared text and event-bus
 * payloads. Each test starts the activity, clicks views, menu items and map markers, and then
 * checks marker positions, list texts, started intents and server call counts. Calls are counted
 * by endpoint and id prefix, and often as a difference from a baseline, because the server and its
 * call log are shared by every test.
 */
package find.my.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

import find.my.device.data.ServerMessage;
import find.my.device.dialog.ActionsDialog;
import find.my.device.dialog.InfoDialog;
import find.my.device.events.EventBus;
import find.my.device.ui.addplace.AddPlaceFragment;
import find.my.device.ui.getting_subscription.SubscriptionFragment;
import find.my.device.ui.invite.InviteFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.map.MapFragment;
import find.my.device.ui.searchuser.SearchUserFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTest {

    /**
     * Incremented before each use in user, so every email this class makes gets its own suffix
     * starting at 1, even when a display name is reused across tests.
     */
    static int seq;

    static String user(String name) {
        return server.addUser(name, name.toLowerCase() + (++seq) + "@map.example", "pw");
    }

    /** A mutual friend of me, at x, y if given. */
    static String friend(String me, String name, double... xy) {
        String id = user(name);
        // Registered in both directions so that each side has the other as a contact.
        serverGet("newContact", "id=" + me + "&friendId=" + id);
        serverGet("newContact", "id=" + id + "&friendId=" + me);
        // A server position is set only when coordinates are passed, with battery fixed at 80,
        // which the friend strip later shows as 80%; with no varargs the friend has no position at
        // all.
        if (xy.length > 0) serverGet("setcoordandroid", "id=" + id + "&x=" + xy[0] + "&y=" + xy[1] + "&battery=80");
        return id;
    }

    /** Location permission granted and a GPS fix on the device. */
    static void locatedAt(double lat, double lng) {
        // Granting first lets the app read the fix placed below; the fake location is stored on
        // the shadow LocationManager as the last known GPS fix, which the centre button and the
        // share link later use.
        grantLocation();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Sign-in stores the login as the profile name. */
    static void signedInAs(String login) {
        // commit writes synchronously, so the name is already stored when a test starts the
        // activity right after this call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("profileName", login).commit();
    }

    static String positions(GoogleMap g) {
        // Marker positions in map order as one list string, e.g. [lat/lng: (52.5,13.4)], so a test
        // compares the whole marker set with a single string.
        return g.getMarkers().stream().map(Marker::getPosition).collect(Collectors.toList()).toString();
    }

    static View dialog(MainActivity a, String tag) {
        // Finds the dialog fragment by tag and returns its window's root view; this throws a
        // NullPointerException when no fragment with that tag is showing.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    static String shared(MainActivity a) {
        // Takes the next started activity as a chooser, unwraps the share intent in EXTRA_INTENT
        // and returns its text; this also removes that intent from the shadow's queue.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static String lastPayload(int code) {
        Object[] got = new Object[1];
        // The one-element array lets the lambda store the payload and also serves as the
        // subscriber key that unsubscribe needs.
        EventBus.getInstance().subscribe(code, got, p -> got[0] = p);
        // Pending main-looper work runs before unsubscribing, so a delivery to the new subscriber
        // is not lost; String.valueOf yields "null" when nothing arrived.
        idle();
        EventBus.getInstance().unsubscribe(got);
        return String.valueOf(got[0]);
    }

    @Test
    public void startShowsAlertThenAsksForLocationThenFriendsExceptThoseAtZero() {
        String me = user("Me");
        // Three friends: Bob has a real position, Zero sits at 0,0 and Nofix has no position.
        friend(me, "Bob", 52.5, 13.4);
        friend(me, "Zero", 0, 0);
        friend(me, "Nofix");
        server.setAlert(me, "8", "Hello", "News", "http://news.example/");
        MainActivity a = startMain(me);
        // The alert dialog is shown first, with its title, body and OK button.
        assertEquals("Hello\nNews\nOK\n", texts(dialog(a, InfoDialog.TAG)));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Until the permission is answered, no own coordinates have been sent.
        assertEquals(0, callCountByPrefix("setcoordandroid {\"id\":\"" + me + "\""));
        // Baseline, so the assertion below counts only the friends load that the permission result
        // triggers.
        long loads = callCountByPrefix("getContUser {\"id\":\"" + me + "\"");

        grantLocation();
        // A grant result of 0 is PERMISSION_GRANTED, here for both requested permissions.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        idle();
        assertEquals(loads + 1, callCountByPrefix("getContUser {\"id\":\"" + me + "\""));
        // Only Bob gets a marker: Zero's 0,0 and Nofix's missing position both keep them off the
        // map.
        assertEquals("[lat/lng: (52.5,13.4)]", positions(map(screen(a))));
        assertEquals("80%\nBob\n", texts(screen(a).getView().findViewById(R.id.fragment_map_friends_recycler_view)));

        // OK on a plain alert opens its link and removes the dialog.
        click(dialog(a, InfoDialog.TAG), R.id.dialog_info_ok_button);
        assertEquals("http://news.example/", shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(InfoDialog.TAG));
    }

    @Test
    public void alertTypesOpenTheLinkTheSupportMailOrTheSubscription() {
        grantLocation();
        // Each pair is an alert type and a star count. Only type 2 uses the stars: it clicks child
        // count−1 of the rating view. Two stars expect the support mail, five stars the link, type
        // 6 the subscription screen and type 1 the link.
        String[][] cases = {{"1", "0"}, {"2", "2"}, {"2", "5"}, {"6", "0"}};
        for (String[] c : cases) {
            // A fresh user for each case, so each start shows exactly that case's alert.
            String me = user("Alert");
            server.setAlert(me, c[0], "Title", "Body", "http://rate.example/");
            MainActivity a = startMain(me);
            View d = dialog(a, InfoDialog.TAG);
            // Star 2 is child index 1 and star 5 is child index 4.
            if (c[0].equals("2")) ((android.view.ViewGroup) d.findViewById(R.id.dialog_info_rating_view)).getChildAt(Integer.parseInt(c[1]) - 1).performClick();
            click(d, R.id.dialog_info_ok_button);
            Intent started = shadowOf(a).getNextStartedActivity();
            if (c[0].equals("6")) assertTrue(screen(a) instanceof SubscriptionFragment);
            else if (c[1].equals("2")) {
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("support@server.example", mail.getData().getSchemeSpecificPart());
                // The support mail body must carry the user's id on its own line.
                assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User id: " + me + "\n"));
            }
            else assertEquals("http://rate.example/", started.getDataString());
        }
    }

    @Test
    public void filterShowsEventsOrFriendsAndRefreshLocatesAgain() {
        grantLocation();
        String me = user("Me");
        friend(me, "Bob", 52.5, 13.4);
        // A public event at 48.1,11.5, with its start time URL-encoded.
        serverGet("newPlace", "userid=" + me + "&Name=Party&X=48.1&Y=11.5&publc=1&StartDat=2020-05-01%2018:30:00");
        MainActivity a = startMain(me);
        GoogleMap g = map(screen(a));
        Spinner filter = (Spinner) a.getToolbar().getMenu().findItem(R.id.action_map_filter).getActionView();
        // Position 1 of the toolbar filter switches to events: it queries getNearEvent, shows only
        // the event marker and hides the friend strip.
        filter.setSelection(1);
        idle();
        assertTrue(server.calls().toString().contains("getNearEvent {\"id\":\"" + me + "\""));
        assertEquals("[lat/lng: (48.1,11.5)]", positions(g));
        assertEquals(View.GONE, screen(a).getView().findViewById(R.id.fragment_map_friends_layout).getVisibility());
        // Tapping the event marker opens an info window with its name, then its time and date.
        g.performMarkerClick(g.getMarkers().get(0));
        assertEquals("Party\n18:30 01.05.2020\n", texts(g.getInfoWindow()));

        // Position 0 brings back the friend markers and the friend strip.
        filter.setSelection(0);
        idle();
        assertEquals("[lat/lng: (52.5,13.4)]", positions(g));
        assertEquals(View.VISIBLE, screen(a).getView().findViewById(R.id.fragment_map_friends_layout).getVisibility());
        long loads = callCountByPrefix("getContUser {\"id\":\"" + me + "\"");
        // Refresh triggers exactly one more friends load.
        shadowOf(a).clickMenuItem(R.id.action_map_refresh);
        idle();
        assertEquals(loads + 1, callCountByPrefix("getContUser {\"id\":\"" + me + "\""));
    }

    @Test
    public void zoomCentreAndThumbnailTapFocusOnAFriend() {
        // The device is at 52.52,13.40 and the friend elsewhere, so the centre check below can
        // tell the two targets apart.
        locatedAt(52.52, 13.40);
        String me = user("Me");
        friend(me, "Bob", 48.2, 16.3);
        MainActivity a = startMain(me);
        GoogleMap g = map(screen(a));
        View root = screen(a).getView();
        float zoom = g.getCameraPosition().zoom;
        click(root, R.id.fragment_map_zoom_in_button);
        // Each zoom button changes the zoom by exactly 1.
        assertEquals(zoom + 1, g.getCameraPosition().zoom, 0);
        click(root, R.id.fragment_map_zoom_out_button);
        assertEquals(zoom, g.getCameraPosition().zoom, 0);

        RecyclerView strip = root.findViewById(R.id.fragment_map_friends_recycler_view);
        // Tapping the first thumbnail centres on Bob at zoom 17 and opens his info window.
        strip.getChildAt(0).performClick();
        idle();
        assertEquals(new LatLng(48.2, 16.3), g.getCameraPosition().target);
        assertEquals(17, g.getCameraPosition().zoom, 0);
        assertEquals(new LatLng(48.2, 16.3), g.getInfoWindowMarker().getPosition());
        assertTrue(texts(g.getInfoWindow()).matches("Bob\nUpdated .*\nTap to update the location\n"));

        // The centre button moves the camera back to the device's own fix.
        click(root, R.id.fragment_map_center_position_button);
        assertEquals(new LatLng(52.52, 13.40), g.getCameraPosition().target);
    }

    @Test
    public void failedLoadsEndTheProgressAndAZoomBeforeTheMapWaitsForIt() {
        grantLocation();
        String me = user("Me");
        friend(me, "Bob", 52.5, 13.4);
        // From here on both list endpoints fail.
        server.fail("getContUser", "getNearEvent");
        MainActivity a = startMain(me);
        long loads = callCountByPrefix("getContUser {\"id\":\"" + me + "\"");
        // The start still asked for friends, and the failed answer cleared the loading state.
        assertNotEquals(0, loads);
        assertFalse(loading(a));
        ((Spinner) a.getToolbar().getMenu().findItem(R.id.action_map_filter).getActionView()).setSelection(1);
        idle();
        assertNotEquals(0, callCount("getNearEvent"));
        assertFalse(loading(a));
        post(405, new ServerMessage()); // a location answer arrives while the friends cannot be loaded
        // The location answer triggers exactly one more friends load, even though it fails again.
        assertEquals(loads + 1, callCountByPrefix("getContUser {\"id\":\"" + me + "\""));
        assertFalse(loading(a));

        openTab(a, 0).getBottomNavigation().setCurrentItem(2);
        // The map screen is taken before idle, so the first zoom click lands before the map is
        // ready; the click must not crash, and zoom still steps by 1 once the map exists.
        View root = resumedBeforeIdle(a, MapFragment.class).getView();
        click(root, R.id.fragment_map_zoom_in_button);
        GoogleMap g = map(screen(a));
        float zoom = g.getCameraPosition().zoom;
        click(root, R.id.fragment_map_zoom_in_button);
        assertEquals(zoom + 1, g.getCameraPosition().zoom, 0);
    }

    @Test
    public void infoWindowClickAsksTheFriendsLocationOnceIn20Seconds() {
        grantLocation();
        String me = user("Me");
        String bob = friend(me, "Bob", 52.5, 13.4);
        MainActivity a = startMain(me);
        GoogleMap g = map(screen(a));
        Marker marker = g.getMarkers().get(0);
        // Tapping a friend's info window sends one location request naming the friend and the
        // owner.
        g.performInfoWindowClick(marker);
        idle();
        String ask = "getLocationbyPush {\"id\":\"" + bob + "\",\"ownerid\":\"" + me + "\"";
        assertEquals(1, callCountByPrefix(ask));
        assertTrue(texts(a.getWindow().getDecorView()).contains("Location request sent. Waiting for the answer…"));

        // A second tap while the request waits sends nothing new and shows the waiting message
        // instead.
        g.performInfoWindowClick(marker);
        idle();
        assertTrue(texts(a.getWindow().getDecorView()).contains("A location request is already waiting for an answer"));
        assertEquals(1, callCountByPrefix(ask));
        assertEquals(View.VISIBLE, a.getProgressBar().getVisibility());
        // After 20000 ms the wait ends and the progress bar hides, so the next tap sends a second
        // request.
        idleFor(20000);
        assertEquals(View.GONE, a.getProgressBar().getVisibility());
        g.performInfoWindowClick(marker);
        idle();
        assertEquals(2, callCountByPrefix(ask));
    }

    @Test
    public void buttonsAddPlaceShareInviteFindAndFinding() {
        locatedAt(52.52, 13.40);
        String me = user("Me");
        signedInAs("me@map.example");
        MainActivity a = startMain(me);
        click(screen(a).getView(), R.id.fragment_map_add_place_button);
        assertTrue(screen(a) instanceof AddPlaceFragment);
        // The add-place screen receives the device fix under code 219.
        assertEquals("lat/lng: (52.52,13.4)", lastPayload(219));
        a.onBackPressed();
        idle();
        click(screen(a).getView(), R.id.fragment_map_share_location_button);
        // The link holds the stored sign-in name URL-encoded (@ as %40) and the coordinates with
        // six decimals, e.g. 52.52 becomes 52.520000.
        assertEquals("My point on the map: http://points.example/showpoint.aspx?id=" + me + "&name=me%40map.example&x=52.520000&y=13.400000&text=hello", shared(a));
        click(screen(a).getView(), R.id.fragment_map_invite_friend_button);
        assertTrue(screen(a) instanceof InviteFragment);
        a.onBackPressed();
        idle();
        click(screen(a).getView(), R.id.fragment_map_find_button);
        assertTrue(screen(a) instanceof SearchUserFragment);
        a.onBackPressed();
        idle();
        click(screen(a).getView(), R.id.fragment_map_finding_location_button);
        // The finding button only shows a toast and opens no screen.
        assertEquals("This feature is not available yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longClickOffersAddPlaceAndShareForThePoint() {
        grantLocation();
        signedInAs("me@map.example");
        MainActivity a = startMain(user("Me"));
        LatLng point = new LatLng(40.5, -3.7);
        map(screen(a)).performMapLongClick(point);
        idle();
        click(dialog(a, ActionsDialog.TAG), R.id.dialog_actions_with_map_long_click_add_event_layout);
        assertTrue(screen(a) instanceof AddPlaceFragment);
        // The long-clicked point, not the device fix, is what code 219 carries.
        assertEquals(point.toString(), lastPayload(219));
        a.onBackPressed();
        idle();
        map(screen(a)).performMapLongClick(point);
        idle();
        click(dialog(a, ActionsDialog.TAG), R.id.dialog_actions_with_map_long_click_share_map_point_layout);
        // The share link uses the long-clicked point with six decimals and keeps the negative
        // longitude.
        assertTrue(shared(a).contains("&x=40.500000&y=-3.700000&text=hello"));
    }
}
