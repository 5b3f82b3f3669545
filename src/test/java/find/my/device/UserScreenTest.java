/*
 * Exercises UserFragment, the screen MainActivity shows for a friend, a non-friend, an invited
 * contact or a device. It covers profile text, the map, the bottom sheet, push location requests,
 * live tracking, route, chat, places, history, adding, deleting and blocking, and checks that
 * refused or failed requests end the progress. Tests create users, contacts and positions directly
 * on the test server through serverGetEncoded, start MainActivity as me, and open the screen by
 * posting 210 with a UserProfile. start() must run before friend() or open(), since both use me;
 * the first open() creates main if a test has not.
 */
package find.my.device;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import find.my.device.data.ChatSummary;
import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.ui.messages.MessagesFragment;
import find.my.device.ui.places.PlacesFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.user.UserFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UserScreenTest extends AppTest {

    /**
     * Created by the first open() when still null, or set by tests that need MainActivity before
     * opening a user.
     */
    MainActivity main;
    String me;

    String friend(String name, Double x, Double y) {
        // nanoTime makes each email unique, so repeated calls in one test never collide.
        String id = server.addUser(name, name.toLowerCase() + System.nanoTime() + "@example.com", "pw");
        // Contacts are added in both directions, so each user is the other's friend.
        serverGetEncoded("newContact", "id", me, "friendId", id);
        serverGetEncoded("newContact", "id", id, "friendId", me);
        // A null x leaves the user without a position, as with Carl in the route test; y is only
        // read when x is given, so it must not be null then.
        if (x != null) serverGetEncoded("setcoordandroid", "id", id, "x", x.toString(), "y", y.toString());
        return id;
    }

    void start() {
        me = server.addUser("Me", "me" + System.nanoTime() + "@example.com", "pw");
    }

    /** Opens the user screen the way FriendsPresenterImpl.openFriend does. */
    View open(UserProfile profile) {
        if (main == null) main = startMain(me);
        // Another user is opened from a list, so the user screen shown is left first.
        if (screen(main) instanceof UserFragment) back();
        // Posting 210 with the profile must bring UserFragment to the front.
        post(210, profile);
        assertTrue(screen(main) instanceof UserFragment);
        return screen(main).getView();
    }

    void back() {
        main.onBackPressed();
        idle();
    }

    View open(String id) {
        // Only the id is set; the screen fetches the rest, which shows up as one more getusernew
        // call.
        UserProfile p = new UserProfile();
        p.id = id;
        return open(p);
    }

    GoogleMap map() {
        // A one-element array lets the asynchronous callback hand the map out of the lambda;
        // idle() lets that callback run, otherwise null is returned.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.fragment_user_map_container)).getMapAsync(g -> m[0] = g);
        idle();
        return m[0];
    }

    static String toast() {
        // String.valueOf turns a missing toast into "null", so assertEquals always compares
        // strings.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static AlertDialog dialog() {
        // Cast to the androidx AlertDialog, whose getButton the tests use.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    @Test
    public void friendProfileIsShownAndTheArrowOpensAndClosesTheSheet() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        serverGetEncoded("UpdUser", "Id", bob, "Status", "At work", "picUrl", server.url() + "files/bob.jpg");
        // Premium level 4 shows the Premium label under the name.
        server.setPremium(bob, "4");
        main = startMain(me);
        // The calls made while main started are counted first, so only the fetch caused by open()
        // is compared.
        long before = callCount("getusernew", me);
        View v = open(bob);
        String t = texts(v);
        assertTrue(t, t.contains("Bob\nPremium\nAt work\n"));
        assertTrue(t, t.contains("Updated "));
        assertTrue(t, t.contains("Delete from friends") && t.contains("Block"));
        assertEquals(before + 1, callCount("getusernew", me));
        // The image view's tag holds the uri of the picture loaded for Bob.
        assertEquals(Uri.parse(server.url() + "files/bob.jpg"), v.findViewById(R.id.fragment_user_image_view).getTag());
        assertEquals(55.75, map().getMarkers().get(0).getPosition().latitude, 1e-9);
        // The camera zooms to 17 on the friend's position.
        assertEquals(17f, map().getCameraPosition().zoom, 0);

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(v.findViewById(R.id.fragment_user_bottom_sheet_layout));
        // The arrow toggles the sheet between expanded and collapsed.
        click(v, R.id.fragment_user_up_down_bottom_image_view);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        click(v, R.id.fragment_user_up_down_bottom_image_view);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void updateLocationSendsAPushAndTheAnswerMovesTheMarker() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        View v = open(bob);
        click(v, R.id.fragment_user_update_location_layout);
        // The push request names Bob as id and me as ownerid.
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("getLocationbyPush") && c.contains("\"id\":\"" + bob) && c.contains("\"ownerid\":\"" + me)));
        // A second request while one is pending is refused locally, so the call count stays at
        // one.
        click(v, R.id.fragment_user_update_location_layout);
        assertEquals("The request is already sent", toast());
        assertEquals(1, callCount("getLocationbyPush", me));

        // Bob's device answers: it sends its position and the server pushes 405 (the FCM service is not in the tree).
        serverGetEncoded("setcoordandroid", "id", bob, "x", "55.8", "y", "37.7");
        post(405, null);
        // After 405, the first marker shows Bob's new latitude.
        assertEquals(55.8, map().getMarkers().get(0).getPosition().latitude, 1e-9);

        // The toolbar's refresh (408) asks again; with no answer in 15 s the error shows.
        main.invalidateOptionsMenu();
        idle();
        Toolbar bar = main.findViewById(R.id.activity_main_toolbar);
        assertNotNull(bar.getMenu().findItem(R.id.action_user_refresh));
        bar.getMenu().performIdentifierAction(R.id.action_user_refresh, 0);
        idle();
        assertEquals(2, callCount("getLocationbyPush", me));
        idleFor(15000);
        // With no answer after 15 s of simulated time, the message appears in the activity's view.
        assertTrue(texts(main.getWindow().getDecorView()).contains("The location was not updated"));
    }

    @Test
    public void liveTrackingStartsOnlyAtLevelThreeThenPollsAndStops() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        View v = open(bob);
        View controls = v.findViewById(R.id.fragment_user_live_tracking_controls_layout);
        // Levels "0" and "4" both show the purchase lock, keep the controls hidden and send no
        // request.
        for (String level : new String[]{"0", "4"}) {
            server.setPremium(me, level);
            click(v, R.id.fragment_user_live_tracking_layout);
            assertTrue(dialogText().contains(main.getString(R.string.purchase_lock_label)));
            assertEquals(View.GONE, controls.getVisibility());
        }
        // OK on the lock dialog opens the subscription page in a browser intent.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://server.example/subscription", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(0, callCount("startLiveUpdating", me));

        // Level "3" unlocks live tracking: one startLiveUpdating call, and the controls are shown.
        server.setPremium(me, "3");
        click(v, R.id.fragment_user_live_tracking_layout);
        assertEquals(1, callCount("startLiveUpdating", me));
        assertEquals(View.VISIBLE, controls.getVisibility());
        long polls = callCount("getusernew", me);
        // Each 5 s of simulated time brings one getusernew poll.
        idleFor(5000);
        assertEquals(polls + 1, callCount("getusernew", me));
        GoogleMap map = map();
        int trail = map.getMarkers().size();
        // Each poll adds a marker titled with the time as HH:mm:ss; the points are joined by
        // polylines, and one circle is drawn.
        assertTrue(trail >= 2);
        assertTrue(map.getMarkers().get(0).getTitle().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(map.getPolylines().isEmpty());
        assertEquals(1, map.getCircles().size());
        click(v, R.id.fragment_user_live_tracking_stop_text_view);
        assertEquals(View.GONE, controls.getVisibility());
        // Stopping hides the controls and removes the circle.
        assertEquals(0, map.getCircles().size());

        // A second session has its own pulse and none of the first session's points.
        click(v, R.id.fragment_user_live_tracking_layout);
        idleFor(5000);
        assertEquals(1, map.getCircles().size());
        // The marker count matches the first session's trail instead of growing past it.
        assertEquals(trail, map.getMarkers().size());
        click(v, R.id.fragment_user_live_tracking_stop_text_view);

        // The minute runs out.
        click(v, R.id.fragment_user_live_tracking_layout);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // 61 s is past the session's minute, so the controls hide on their own.
        idleFor(61000);
        assertEquals(View.GONE, controls.getVisibility());

        // Leaving the screen stops the polling.
        click(v, R.id.fragment_user_live_tracking_layout);
        main.onBackPressed();
        idle();
        polls = callCount("getusernew", me);
        // No getusernew call happens during 20 s after leaving the screen.
        idleFor(20000);
        assertEquals(polls, callCount("getusernew", me));
    }

    @Test
    public void routeOpensDirectionsAndAnUnknownPositionGivesTheError() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61), carl = friend("Carl", null, null);
        click(open(bob), R.id.fragment_user_route_layout);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route intent uses Google Maps' daddr with latitude,longitude.
        assertEquals("http://maps.google.com/maps?daddr=55.75,37.61", route.getDataString());
        click(open(carl), R.id.fragment_user_route_layout);
        // Carl was created without coordinates, so no route intent is started.
        assertEquals("The location of this user is unknown", toast());
    }

    @Test
    public void messagingOpensTheChatAndPlacesOpensThePlaces() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        click(open(bob), R.id.fragment_user_messaging_layout);
        assertTrue(screen(main) instanceof MessagesFragment);
        Object[] got = new Object[2];
        // Collects the payloads for 206 and 220: the first must carry Bob's id and name, the
        // second Bob's profile id.
        EventBus.getInstance().subscribe(206, this, p -> got[0] = p);
        EventBus.getInstance().subscribe(220, this, p -> got[1] = p);
        idle();
        assertEquals(bob, ((ChatSummary) got[0]).userId);
        assertEquals("Bob", ((ChatSummary) got[0]).username);

        main.onBackPressed();
        idle();
        // Back from the chat returns to the same UserFragment.
        assertTrue(screen(main) instanceof UserFragment);
        click(screen(main).getView(), R.id.fragment_user_places_layout);
        assertTrue(screen(main) instanceof PlacesFragment);
        assertEquals(bob, ((UserProfile) got[1]).id);
    }

    @Test
    public void historyAnswersLockConfirmThenTrail() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        View v = open(bob);
        click(v, R.id.fragment_user_history_layout);
        // Without premium, history shows the lock and sends no newHistory.
        assertTrue(dialogText().contains(main.getString(R.string.purchase_lock_label)));
        assertEquals(0, callCount("newHistory", me));

        server.setPremium(me, "3");
        click(v, R.id.fragment_user_history_layout);
        // At level "3" with nothing recorded, confirming the dialog calls newHistory once and
        // reports an empty history.
        assertTrue(dialogText().contains("The history of Bob is not recorded yet"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, callCount("newHistory", me));
        assertEquals("The history is empty", toast());

        // Two sent positions make a two-marker trail in order, the older latitude first, with one
        // polyline.
        serverGetEncoded("setcoordandroid", "id", bob, "x", "55.76", "y", "37.62");
        serverGetEncoded("setcoordandroid", "id", bob, "x", "55.77", "y", "37.63");
        click(v, R.id.fragment_user_history_layout);
        assertEquals(View.VISIBLE, v.findViewById(R.id.fragment_user_history_controls_layout).getVisibility());
        GoogleMap map = map();
        assertEquals(2, map.getMarkers().size());
        assertEquals(55.76, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertTrue(map.getMarkers().get(1).getTitle().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, map.getPolylines().size());

        // Opening the sheet closes the history.
        click(v, R.id.fragment_user_up_down_bottom_image_view);
        assertEquals(View.GONE, v.findViewById(R.id.fragment_user_history_controls_layout).getVisibility());
        // After closing, one marker is left on the map.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void addAndDeleteFriendAfterConfirming() throws Exception {
        start();
        String carl = server.addUser("Carl", "carl" + System.nanoTime() + "@example.com", "pw");
        serverGetEncoded("newContact", "id", carl, "friendId", me);
        View v = open(carl);
        // Carl only added me one way, so he is not a friend: the label offers adding, and history
        // is refused.
        assertTrue(texts(v).contains("Add to friends"));
        click(v, R.id.fragment_user_history_layout);
        assertEquals("This user is not your friend", toast());

        click(v, R.id.fragment_user_add_delete_layout);
        assertTrue(dialogText().contains("Add Carl to your friends?"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sends newContact with me as id and Carl as friendId, and the label flips to
        // delete.
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("newContact") && c.contains("\"id\":\"" + me) && c.contains("\"friendId\":\"" + carl)));
        assertEquals("Friend added", toast());
        assertTrue(texts(v).contains("Delete from friends"));

        click(v, R.id.fragment_user_add_delete_layout);
        assertTrue(dialogText().contains("Delete Carl from your friends?"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("delContact") && c.contains("\"friendId\":\"" + carl)));
        assertEquals("Friend deleted", toast());
        assertTrue(texts(v).contains("Add to friends"));
    }

    @Test
    public void blockAndUnblockFlipTheLabel() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        View v = open(bob);
        click(v, R.id.fragment_user_block_unblock_layout);
        // Each click calls block or unblock once and flips the label; "Block\n" cannot match
        // "Unblock".
        assertEquals(1, callCount("block", me));
        assertTrue(texts(v).contains("Unblock"));
        click(v, R.id.fragment_user_block_unblock_layout);
        assertEquals(1, callCount("unblock", me));
        assertTrue(texts(v).contains("Block\n"));
    }

    @Test
    public void refusedOrFailedRequestsEndTheProgressWithoutACrash() throws Exception {
        start();
        String bob = friend("Bob", 55.75, 37.61);
        View v = open(bob);
        // Both calls are refused, so the progress must end after each of them.
        server.refuse("getLocationbyPush", "startLiveUpdating");
        click(v, R.id.fragment_user_update_location_layout);
        assertFalse(loading(main));

        // An empty premium string must end the progress without a crash.
        server.setPremium(me, "");
        click(v, R.id.fragment_user_live_tracking_layout);
        assertFalse(loading(main));
        server.setPremium(me, "3");
        click(v, R.id.fragment_user_live_tracking_layout);
        assertFalse(loading(main));
        assertEquals(View.GONE, v.findViewById(R.id.fragment_user_live_tracking_controls_layout).getVisibility());
        click(v, R.id.fragment_user_live_tracking_layout); // refused, so it may be asked again
        assertEquals(2, callCount("startLiveUpdating", me));

        server.fail("newHistory");
        click(v, R.id.fragment_user_history_layout);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SERVER_ERROR, toast());
        assertFalse(loading(main));
        server.fail("getUserHistoryNew");
        // Reset so that the SERVER_ERROR toast from the newHistory step cannot satisfy the next
        // check.
        ShadowToast.reset();
        click(v, R.id.fragment_user_history_layout);
        assertEquals(SERVER_ERROR, toast());
        assertFalse(loading(main));

        // With block, delContact and newContact failing, each request is still sent once and found
        // in the log, and nothing crashes.
        server.fail("block", "delContact", "newContact");
        click(v, R.id.fragment_user_block_unblock_layout);
        click(v, R.id.fragment_user_add_delete_layout);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String carl = server.addUser("Carl", "carl" + System.nanoTime() + "@example.com", "pw");
        click(open(carl), R.id.fragment_user_add_delete_layout);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(lastCall("block", me));
        assertNotNull(lastCall("delContact", bob));
        assertNotNull(lastCall("newContact", carl));
    }

    @Test
    public void invitedAndDeviceIdsAreShownLocallyWithoutFriendActions() throws Exception {
        start();
        // Actions for friends only, all hidden for invited contacts and devices.
        int[] ids = {R.id.fragment_user_messaging_layout, R.id.fragment_user_places_layout, R.id.fragment_user_history_layout,
                R.id.fragment_user_add_delete_layout, R.id.fragment_user_block_unblock_layout};
        main = startMain(me);
        long before = callCount("getusernew", me);
        UserProfile invited = new UserProfile();
        // Neither the invited contact nor the device (id "D7") is fetched from the server, so the
        // getusernew count stays the same.
        invited.id = "10";
        invited.name = "Dan";
        invited.phoneNumber = "+15550001";
        UserProfile device = new UserProfile();
        device.id = "D7";
        device.name = "Tablet";
        for (UserProfile p : new UserProfile[]{invited, device}) {
            View v = open(p);
            assertTrue(texts(v).contains(p.name));
            for (int id : ids) assertEquals(View.GONE, v.findViewById(id).getVisibility());
        }
        assertEquals(before, callCount("getusernew", me));
        open(invited);
        // Update location is refused locally for an invited contact, and no push request is sent.
        click(screen(main).getView(), R.id.fragment_user_update_location_layout);
        assertEquals("This feature is not available yet", toast());
        assertEquals(0, callCount("getLocationbyPush", me));
    }
}
