/*
 * Drives the friends tab and the visibility screen through MainActivity. Setup goes straight to
 * the test server over HTTP with call(), outside the app. befriend() makes a two-way friendship,
 * while a single newContact or userLocationbyName call makes a pending request or an invite entry.
 * row() forces a layout so the RecyclerView binds its view holders, and swipe() fires the
 * ItemTouchHelper callback directly and returns the confirmation dialog it raises. Assertions read
 * the list texts, toasts, the drawables shown in the rows and the last body recorded for each
 * endpoint.
 */
package find.my.device;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import find.my.device.privacy.PrivacyLevel;
import find.my.device.ui.friends.FriendsFragment;
import find.my.device.ui.invite.InviteFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.profile2.ProfileInfoFragment;
import find.my.device.ui.searchuser.SearchUserFragment;
import find.my.device.ui.user.UserFragment;
import find.my.device.ui.visibility.VisibilityFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Friends tab (203) and the visibility screen (218) against the server stand-in. */
public class FriendsTest extends AppTest {

    /** Sends one request to the stand-in as another client would. */
    static void call(String endpoint, String json) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST, and the JSON text is written as
        // UTF-8 in the request body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes("UTF-8")); }
        // Any status other than 200 fails the test at once, so broken setup is not mistaken for an
        // app failure.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Sends one newContact call in each direction; a single call, as the first test does for the
     * third user, leaves a one-way request that the list marks as sent.
     */
    static void befriend(String a, String b) throws Exception {
        call("newContact", "{id:" + a + ",friendId:" + b + "}");
        call("newContact", "{id:" + b + ",friendId:" + a + "}");
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null; a position that does not fit in 480×800
        // also returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static RecyclerView list(MainActivity main) {
        return screen(main).getView().findViewById(R.id.fragment_friends_recycler_view);
    }

    /** Swipes a row as ItemTouchHelper does: through the app's SwipeCallback, then answers the dialog. */
    private static AlertDialog swipe(RecyclerView list, int position) throws Exception {
        // ItemTouchHelper keeps its callback in a private field, so reflection is used to reach
        // the app's swipe callback.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(list.getItemDecorationCount() - 1))).onSwiped(row(list, position), ItemTouchHelper.LEFT);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void friendsTabListsFriendsWithRequestSentAndOpensUser() throws Exception {
        String me = server.addUser("Ann", "ann1@example.com", "pw");
        befriend(me, server.addUser("Bob", "bob1@example.com", "pw"));
        call("newContact", "{id:" + me + ",friendId:" + server.addUser("Cat", "cat1@example.com", "pw") + "}");
        MainActivity main = openTab(startMain(me), 0);
        assertTrue(screen(main) instanceof FriendsFragment);
        // The two-way friend is listed first; the one-way contact carries the request-sent label
        // on its own line.
        assertEquals("Bob\nCat\n" + string(R.string.fragment_friends_request_sent) + "\n", texts(list(main)));

        row(list(main), 0).itemView.performClick();
        idle();
        assertTrue(screen(main) instanceof UserFragment);
        assertTrue(texts(screen(main).getView()).contains("Bob"));
    }

    @Test
    public void emptyThenPullToRefreshThenUnreadableAnswerShowsError() throws Exception {
        String me = server.addUser("Dan", "dan1@example.com", "pw");
        MainActivity main = openTab(startMain(me), 0);
        View root = screen(main).getView();
        View empty = root.findViewById(R.id.fragment_friends_empty_text_view), error = root.findViewById(R.id.fragment_friends_error_text_view);
        View list = root.findViewById(R.id.fragment_friends_recycler_view);
        // A user with no friends sees the empty text, and the list is hidden.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        String eve = server.addUser("Eve", "eve1@example.com", "pw");
        befriend(me, eve);
        SwipeRefreshLayout refresh = root.findViewById(R.id.fragment_friends_swipe_refresh_layout);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a pull gesture would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        idle();
        assertEquals("Eve\n", texts(list));
        assertEquals(View.GONE, empty.getVisibility());
        // After a successful refresh the spinner is stopped and the empty text is hidden again.
        assertFalse(refresh.isRefreshing());

        // A friend record the app cannot read makes the load fail: the error text shows, the spinner stops.
        call("UpdUser", "{Id:" + eve + ",DateOfBirth:'not a date'}");
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        idle();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertFalse(refresh.isRefreshing());
        // loading() is the activity's progress state; a failed load must not leave it on.
        assertFalse(loading(main));
    }

    @Test
    public void swipeThenYesDeletesFriendOrInviteWithItsPass() throws Exception {
        String me = server.addUser("Fay", "fay1@example.com", "pw"), gil = server.addUser("Gil", "gil1@example.com", "pw");
        befriend(me, gil);
        // Creates an invite-style entry with secret key k55; it shows in the friends list next to
        // the real friend.
        call("userLocationbyName", "{id:" + me + ",name:Hal,secretKey:k55,email:'hal1@example.com'}");
        RecyclerView list = list(openTab(startMain(me), 0));

        AlertDialog dialog = swipe(list, 0);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(string(R.string.fragment_friends_delete_friend_are_you_sure, "Gil")));
        // Confirming with the positive button deletes the friend; the toast, the list and the
        // delContact body are checked below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.fragment_friends_delete_friend_success), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(list).startsWith("Hal\n"));
        // Only the invite entry is left after the real friend is removed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(lastCall("delContact").contains("\"friendId\":\"" + gil + "\""));

        swipe(list, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Deleting the invite entry sends its id together with its pass, k55; the first argument
        // is the body, shown as the message if the assertion fails.
        assertTrue(lastCall("delContact"), lastCall("delContact").contains("\"friendId\":\"10\"") && lastCall("delContact").contains("\"pass\":\"k55\""));
    }

    @Test
    public void swipeThenNoOrBackKeepsRowAndCallsNothingAndAFailedDeleteSaysWhy() throws Exception {
        String me = server.addUser("Ida", "ida1@example.com", "pw");
        befriend(me, server.addUser("Jon", "jon1@example.com", "pw"));
        MainActivity main = openTab(startMain(me), 0);
        RecyclerView list = list(main);
        // Snapshot of the last delContact body, so the check below shows that No and back sent
        // nothing new.
        String before = lastCall("delContact");

        swipe(list, 0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // cancel() closes the dialog as the back key does, and the swiped row must come back
        // unchanged.
        swipe(list, 0).cancel();
        idle();
        assertEquals("Jon\n", texts(row(list, 0).itemView));
        assertEquals(before, lastCall("delContact"));

        // server.fail makes delContact answer with an error; the toast embeds SERVER_ERROR, and
        // the progress is cleared.
        server.fail("delContact");
        swipe(list, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.fragment_friends_delete_friend_error, SERVER_ERROR), ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
    }

    @Test
    public void fabsAndToolbarSearchOpenTheirScreens() {
        MainActivity main = openTab(startMain(server.addUser("Kim", "kim1@example.com", "pw")), 0);
        click(screen(main).getView(), R.id.fragment_friends_finding_location_button);
        // The location button only shows a not-available toast and stays on the friends tab.
        assertEquals(string(R.string.feature_is_not_available), ShadowToast.getTextOfLatestToast());
        click(screen(main).getView(), R.id.fragment_friends_invite_friend_button);
        assertTrue(screen(main) instanceof InviteFragment);
        // Back from the invite screen returns to the friends tab, so the find button can be
        // clicked next.
        main.onBackPressed();
        idle();
        click(screen(main).getView(), R.id.fragment_friends_find_button);
        assertTrue(screen(main) instanceof SearchUserFragment);
        main.onBackPressed();
        idle();
        assertTrue(screen(main) instanceof FriendsFragment);
        // The toolbar search action reaches the same search screen as the find button.
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_friends_search, 0);
        idle();
        assertTrue(screen(main) instanceof SearchUserFragment);
    }

    private static int image(RecyclerView list, int position) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from,
        // which tells the tick apart from the avatar.
        return shadowOf(((ImageView) row(list, position).itemView.findViewById(R.id.item_user_thumbnail_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void visibilityListsFriendsTogglesAndSavesThenGoesBack() throws Exception {
        String me = server.addUser("Lea", "lea1@example.com", "pw");
        String max = server.addUser("Max", "max1@example.com", "pw"), ned = server.addUser("Ned", "ned1@example.com", "pw");
        befriend(me, max);
        befriend(me, ned);
        // Marks the second friend hidden (show:0) before the screen loads, so the two rows start
        // in different states.
        call("updateUserVis", "{Id:" + me + ",groups:[{Id:" + ned + ",show:0}]}");
        // This invite entry exists but must not be listed on the visibility screen.
        call("userLocationbyName", "{id:" + me + ",name:Pseudo,secretKey:k,email:'ps1@example.com'}");
        MainActivity main = openTab(startMain(me), 4);
        click(screen(main).getView(), R.id.fragment_profile_info_map_visible_settings_layout);
        assertTrue(screen(main) instanceof VisibilityFragment);
        RecyclerView list = screen(main).getView().findViewById(R.id.fragment_visibility_status_friends_recycler_view);
        // The invite (id "10") is not listed; Max is shown (tick), Ned hidden (avatar).
        assertEquals("Max\nNed\n", texts(list));
        assertEquals(R.drawable.ic_selected, image(list, 0));
        assertEquals(R.drawable.ic_man_user_image_stub, image(list, 1));

        // Each click flips a row: shown becomes hidden and hidden becomes shown.
        row(list, 0).itemView.performClick();
        row(list, 1).itemView.performClick();
        assertEquals(R.drawable.ic_man_user_image_stub, image(list, 0));
        assertEquals(R.drawable.ic_selected, image(list, 1));
        click(screen(main).getView(), R.id.fragment_visibility_status_save_button);
        String save = lastCall("updateUserVis");
        // The saved body carries each friend's new flag, 0 for the first friend and 1 for the
        // second, in the Id/show form shown.
        assertTrue(save, save.contains("{\"Id\":\"" + max + "\",\"show\":0}") && save.contains("{\"Id\":\"" + ned + "\",\"show\":1}"));
        // Saving also sets the user's VisFl field to the FRIENDS privacy value, and the app
        // returns to the profile screen.
        assertEquals(PrivacyLevel.FRIENDS.value, server.user(me).get("VisFl").getAsString());
        assertTrue(screen(main) instanceof ProfileInfoFragment);
    }

    @Test
    public void visibilityWithoutFriendsSaysEmpty() {
        MainActivity main = openTab(startMain(server.addUser("Ola", "ola1@example.com", "pw")), 4);
        click(screen(main).getView(), R.id.fragment_profile_info_map_visible_settings_layout);
        // With no friends a toast reports the empty state.
        assertEquals(string(R.string.fragment_visibility_status_friends_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visibilityLoadOrSaveFailureSaysSoAndEndsTheProgress() {
        MainActivity main = openTab(startMain(server.addUser("Pia", "pia1@example.com", "pw")), 4);
        // Both the friend load and the save fail, so each path's error handling is exercised in
        // turn.
        server.fail("getContUser", "updateUserVis");
        click(screen(main).getView(), R.id.fragment_profile_info_map_visible_settings_layout);
        assertEquals(string(R.string.fragment_visibility_status_friends_error), ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
        click(screen(main).getView(), R.id.fragment_visibility_status_save_button);
        // A failed save shows the server's error text, turns the progress off and stays on the
        // visibility screen.
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
        assertTrue(screen(main) instanceof VisibilityFragment);
    }
}
