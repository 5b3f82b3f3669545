/*
 * Robolectric tests for the conversations list and the chat it opens, run against the shared test
 * server. Helpers seed messages through the same NewMessage call the chat makes, push a stored
 * message back in time by reflection, find a list row by one of its text lines, and fire
 * swipe-to-delete through the ItemTouchHelper callback. Each test makes its own users with
 * distinct emails, opens tab 1 and then checks row texts, colours, badges, confirmation dialogs,
 * toasts and server call counts. The counts are taken as differences from a baseline because the
 * call log is shared.
 */
package find.my.device;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import find.my.device.ui.dialogs.DialogsFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.messages.MessagesFragment;

import static org.junit.Assert.*;

/** Messages tab (conversations, 205) and the chat it opens (206). */
public class MessagesTest extends AppTest {

    /** Another user's app sends a message (the server call the chat makes). */
    static void message(String from, String to, String body) {
        // Parameters are passed as alternating name and value arguments.
        serverGetEncoded("NewMessage", "userIdFrom", from, "userIdTo", to, "body", body);
    }

    /** Moves the last message the server stored back in time. */
    static void ageLastMessage(long days) throws Exception {
        // Reads the server's private messages list and shifts the newest element's t field back by
        // whole days, so the chat shows a full date for that message instead of a relative time.
        Field f = server.getClass().getDeclaredField("messages");
        f.setAccessible(true);
        List<?> messages = (List<?>) f.get(server);
        // This needs at least one stored message; on an empty list it throws
        // IndexOutOfBoundsException.
        Object last = messages.get(messages.size() - 1);
        Field t = last.getClass().getDeclaredField("t");
        t.setAccessible(true);
        t.setLong(last, t.getLong(last) - TimeUnit.DAYS.toMillis(days));
    }

    static RecyclerView list(MainActivity main, int id) {
        return screen(main).getView().findViewById(id);
    }

    /** The row of a list whose texts contain the given line. */
    static View row(RecyclerView list, String line) {
        // Row texts are joined with newlines. Adding one newline in front and matching the line
        // wrapped in newlines hits whole lines only, so "Bob" does not match "Bobby".
        for (int i = 0; i < list.getChildCount(); i++)
            if (("\n" + texts(list.getChildAt(i))).contains("\n" + line + "\n")) return list.getChildAt(i);
        // On failure the message lists every text in the list.
        throw new AssertionError("no row with " + line + " in " + texts(list));
    }

    @Test
    public void messagesTabListsConversationsAndOpensTheChat() throws Exception {
        String ann = server.addUser("Ann", "ann.m1@example.com", "pw"), bob = server.addUser("Bob", "bob.m1@example.com", "pw"),
                carl = server.addUser("Carl", "carl.m1@example.com", "pw");
        message(bob, ann, "Hi Ann");
        message(ann, carl, "Hello Carl");
        MainActivity main = openTab(startMain(ann), 1);

        assertTrue(screen(main) instanceof DialogsFragment);
        RecyclerView list = list(main, R.id.fragment_dialogs_recycler_view);
        // Ann has two conversations, one as receiver and one as sender.
        assertEquals(2, list.getChildCount());
        // The newest conversation comes first, with its last message and a relative time.
        assertTrue(texts(list.getChildAt(0)), texts(list.getChildAt(0)).matches("Carl\nHello Carl\n.*ago\n")); // latest first, just sent
        assertTrue(texts(list.getChildAt(1)).startsWith("Bob\nHi Ann\n"));
        assertTrue(texts(list.getChildAt(1)).endsWith("\n1\n")); // one unread
        assertFalse(texts(list.getChildAt(0)).endsWith("\n0\n")); // no badge without unread

        // Opening a conversation shows the chat with the other user's name in the title.
        row(list, "Bob").performClick();
        idle();
        assertTrue(screen(main) instanceof MessagesFragment);
        assertEquals("Messages with Bob", main.getTitle().toString());
        assertTrue(texts(list(main, R.id.fragment_messages_recycler_view)).startsWith("Hi Ann\n"));
    }

    @Test
    public void swipingAConversationDeletesItOnlyAfterYes() throws Exception {
        String ann = server.addUser("Ann", "ann.m2@example.com", "pw"), bob = server.addUser("Bob", "bob.m2@example.com", "pw");
        message(bob, ann, "Hi Ann");
        MainActivity main = openTab(startMain(ann), 1);
        RecyclerView list = list(main, R.id.fragment_dialogs_recycler_view);
        // Baseline for deletes, since the shared server may already have counted some.
        long deleted = callCount("delUserMessage");

        // A swipe only asks; it does not delete yet.
        swipe(list, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Delete the conversation with Bob?"));
        // No keeps the row and sends no delete.
        button(confirm, DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(deleted, callCount("delUserMessage"));
        assertEquals(1, list.getChildCount());
        assertTrue(texts(list).contains("Hi Ann"));

        swipe(list, 0);
        // Yes sends exactly one delete and removes the row.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(deleted + 1, callCount("delUserMessage"));
        assertEquals(0, list.getChildCount());

        openTab(openTab(main, 2), 1); // the server forgot it: the list comes back empty
        assertEquals("No conversations yet\n", texts(screen(main).getView()));
    }

    static void swipe(RecyclerView list, int position) throws Exception {
        // This assumes the ItemTouchHelper is the list's first item decoration; its private
        // mCallback is read, and onSwiped is called directly with a LEFT swipe instead of
        // simulating touches.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        idle();
    }

    static Button button(Dialog dialog, int which) {
        // Only the androidx AlertDialog is accepted; any other dialog type throws
        // ClassCastException.
        return ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    @Test
    public void chatShowsTheHistoryAndReloadsAfterSending() throws Exception {
        String ann = server.addUser("Ann", "ann.m3@example.com", "pw"), bob = server.addUser("Bob", "bob.m3@example.com", "pw");
        message(bob, ann, "Hi Ann");
        MainActivity main = openTab(startMain(ann), 1);
        row(list(main, R.id.fragment_dialogs_recycler_view), "Bob").performClick();
        idle();

        View chat = screen(main).getView();
        type(chat, R.id.fragment_messages_input_edit_text, "Hi Bob");
        click(chat, R.id.fragment_messages_send_button);
        // The sent message must reach NewMessage with its body and with Ann as sender and Bob as
        // receiver.
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("NewMessage ") && c.contains("\"body\":\"Hi Bob\"")
                && c.contains("\"userIdFrom\":\"" + ann + "\"") && c.contains("\"userIdTo\":\"" + bob + "\"")));
        RecyclerView list = list(main, R.id.fragment_messages_recycler_view);
        // After sending, the history reloads to two messages and the input is cleared.
        assertEquals(2, list.getChildCount());
        assertTrue(texts(list.getChildAt(1)).startsWith("Hi Bob\n"));
        assertEquals("", texts(chat.findViewById(R.id.fragment_messages_input_edit_text)));
    }

    @Test
    public void chatRowsTimesReadMarksBadgeAndEmptyText() throws Exception {
        String ann = server.addUser("Ann", "ann.m4@example.com", "pw"), bob = server.addUser("Bob", "bob.m4@example.com", "pw"),
                carl = server.addUser("Carl", "carl.m4@example.com", "pw");
        message(bob, ann, "Old news");
        // The aged message is two days old, so its row shows a time and a full date.
        ageLastMessage(2);
        message(ann, bob, "Mine");
        message(bob, ann, "Fresh");
        message(carl, ann, "From Carl");
        MainActivity main = openTab(startMain(ann), 1);
        View badge = main.getBottomNavigation().getViewAtPosition(1);
        // The badge counts three unread messages: Old news, Fresh and From Carl; Mine is Ann's
        // own.
        assertTrue(texts(badge).contains("\n3\n"));

        long marked = callCount("setold");
        row(list(main, R.id.fragment_dialogs_recycler_view), "Bob").performClick();
        idle();
        RecyclerView list = list(main, R.id.fragment_messages_recycler_view);
        assertEquals(3, list.getChildCount());
        // Only Ann's own message, the middle row, uses the cyan200 background.
        int own = ContextCompat.getColor(main, R.color.cyan200);
        assertNotEquals(own, background(list.getChildAt(0)));
        assertEquals(own, background(list.getChildAt(1)));
        assertNotEquals(own, background(list.getChildAt(2)));
        // The aged row matches hh:mm and dd.MM.yyyy digits, while the fresh one shows a relative
        // time.
        assertTrue(texts(list.getChildAt(0)).matches("Old news\n\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}\n"));
        assertTrue(texts(list.getChildAt(2)), texts(list.getChildAt(2)).matches("Fresh\n.*ago\n"));

        // Bob's two unread messages are marked read; Carl's keeps the badge at 1.
        assertEquals(marked + 2, callCount("setold"));
        assertTrue(texts(badge), texts(badge).contains("\n1\n"));

        // Send with an empty input makes no call.
        long sent = callCount("NewMessage");
        click(screen(main).getView(), R.id.fragment_messages_send_button);
        assertEquals(sent, callCount("NewMessage"));
    }

    @Test
    public void anEarlySendWaitsForTheChatAndFailedRequestsSayWhy() throws Exception {
        String ann = server.addUser("Ann", "ann.m5@example.com", "pw"), bob = server.addUser("Bob", "bob.m5@example.com", "pw");
        message(bob, ann, "Hi Ann");
        MainActivity main = openTab(startMain(ann), 1);
        long sent = callCount("NewMessage");
        // From here on, marking read and sending both fail.
        server.fail("setold", "NewMessage");
        row(list(main, R.id.fragment_dialogs_recycler_view), "Bob").performClick();
        // The chat screen is taken before idle, so the send below happens before the history has
        // loaded.
        View chat = resumedBeforeIdle(main, MessagesFragment.class).getView();
        type(chat, R.id.fragment_messages_input_edit_text, "Too early");
        chat.findViewById(R.id.fragment_messages_send_button).performClick(); // before the chat it shows has arrived
        idle();
        // The early send is dropped, and the history still loads afterwards.
        assertEquals(sent, callCount("NewMessage"));
        assertTrue(texts(list(main, R.id.fragment_messages_recycler_view)).startsWith("Hi Ann\n"));
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast()); // marking it read failed
        assertFalse(loading(main));

        ShadowToast.reset();
        type(chat, R.id.fragment_messages_input_edit_text, "Hi Bob");
        click(chat, R.id.fragment_messages_send_button);
        // A later send does reach the server, but its failure shows the server error and clears
        // the loading state.
        assertEquals(sent + 1, callCount("NewMessage"));
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));

        // History reloads now fail too.
        server.fail("getUserMessage");
        ShadowToast.reset();
        post(400, null); // a new message arrives: the history reloads
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
    }

    static int background(View row) {
        // This assumes the message text view has a ColorDrawable background; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.item_message_text).getBackground()).getColor();
    }
}
