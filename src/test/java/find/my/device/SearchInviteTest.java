/*
 * Exercises the friend search and invite screens reached from the friends tab, index 0, through
 * its find and invite buttons. Tests check the search request sent to the test server, the result
 * list, and the SMS or mail intents that the invite screen starts. root reads screen(main) again
 * on every call because the shown fragment changes after each send and back press.
 */
package find.my.device;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import find.my.device.dialog.ContactPicker;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.searchresult.SearchResultFragment;
import find.my.device.ui.user.UserFragment;

import static find.my.device.FriendsTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Search user (207), search results (208) and invite (209), opened from the friends tab's FABs. */
public class SearchInviteTest extends AppTest {

    private MainActivity fromFriends(String me, int fab) {
        MainActivity main = openTab(startMain(me), 0);
        // Drops activities started while opening the tab, so later getNextStartedActivity checks
        // see only intents from the screen under test.
        shadowOf(main).clearNextStartedActivities();
        click(screen(main).getView(), fab);
        return main;
    }

    private static View root(MainActivity main) { return screen(main).getView(); }

    /**
     * Selects the picker's country by its dialling code, e.g. 1 or 44.
     */
    private static void pickCountry(View root, int id, int code) { ((CountryCodePicker) root.findViewById(id)).setCountryForPhoneCode(code); }

    @Test
    public void searchByPhoneListsResultWhichOpensUserToAdd() {
        String me = server.addUser("Quin", "quin@example.com", "pw");
        server.addUser("Rob", "+15550100200", "pw");
        server.addUser("Sue", "sue@example.com", "pw");
        MainActivity main = fromFriends(me, R.id.fragment_friends_find_button);
        pickCountry(root(main), R.id.fragment_search_user_country_code_picker, 1);
        type(root(main), R.id.fragment_search_user_phone_number_edit_text, "5550100200");
        click(root(main), R.id.fragment_search_user_send_invite_button);
        String search = lastCall("search");
        // The number is typed without its code; country code 1 makes it "+15550100200", and only
        // the phone field is sent.
        assertTrue(search, search.contains("\"phnum\":\"+15550100200\"") && !search.contains("email") && !search.contains("name"));

        assertTrue(screen(main) instanceof SearchResultFragment);
        RecyclerView list = root(main).findViewById(R.id.fragment_search_user_result_recycler_view);
        assertEquals("Rob\n", texts(list));

        // The search screen keeps the typed phone, so both phone and e-mail go out and the results
        // hold Rob, then Sue.
        main.onBackPressed(); // the typed phone stays and is sent again with the e-mail: either one finds
        idle();
        click(root(main), R.id.fragment_search_user_email_button);
        type(root(main), R.id.fragment_search_user_email_edit_text, "sue@example.com");
        click(root(main), R.id.fragment_search_user_send_invite_button);
        list = root(main).findViewById(R.id.fragment_search_user_result_recycler_view);
        assertEquals("Rob\nSue\n", texts(list));
        row(list, 0).itemView.performClick();
        idle();
        assertTrue(screen(main) instanceof UserFragment);
        // Rob is not yet a friend of Quin, so his user screen offers the add label.
        assertEquals(string(R.string.fragment_user_add_label), ((TextView) root(main).findViewById(R.id.fragment_user_add_delete_text_view)).getText().toString());
    }

    @Test
    public void searchByEmailOrNameSendsOnlyValidFields() {
        server.addUser("Tessa Long", "tessa@example.com", "pw");
        MainActivity main = fromFriends(server.addUser("Sam", "sam@example.com", "pw"), R.id.fragment_friends_find_button);
        click(root(main), R.id.fragment_search_user_email_button);
        assertEquals(View.VISIBLE, root(main).findViewById(R.id.fragment_search_user_email_layout).getVisibility());
        // The e-mail button swaps the phone input for the e-mail input.
        assertEquals(View.GONE, root(main).findViewById(R.id.fragment_search_user_phone_number_layout).getVisibility());
        type(root(main), R.id.fragment_search_user_email_edit_text, "tessa@example.com");
        click(root(main), R.id.fragment_search_user_send_invite_button);
        assertEquals("Tessa Long\n", texts(root(main).findViewById(R.id.fragment_search_user_result_recycler_view)));

        main.onBackPressed();
        idle();
        // An invalid phone and e-mail are left out; the name alone is searched.
        View root = root(main);
        click(root, R.id.fragment_search_user_name_button);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_search_user_name_layout).getVisibility());
        // "12" is too short and "tessa@" has no domain, so neither is sent, and "tessa" alone
        // still finds "Tessa Long".
        type(root, R.id.fragment_search_user_phone_number_edit_text, "12");
        type(root, R.id.fragment_search_user_email_edit_text, "tessa@");
        type(root, R.id.fragment_search_user_name_edit_text, "tessa");
        click(root, R.id.fragment_search_user_send_invite_button);
        String search = lastCall("search");
        assertTrue(search, search.contains("\"name\":\"tessa\"") && !search.contains("phnum") && !search.contains("email"));
        assertEquals("Tessa Long\n", texts(root(main).findViewById(R.id.fragment_search_user_result_recycler_view)));

        main.onBackPressed();
        idle();
        server.fail("search"); // a failed search says why and stays on the search screen
        click(root(main), R.id.fragment_search_user_send_invite_button);
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
        // The send button being found shows the failed search left the search screen in place.
        assertNotNull(root(main).findViewById(R.id.fragment_search_user_send_invite_button));
    }

    @Test
    public void inviteByTypedPhoneOrEmailStartsSmsOrMailAndRefusesInvalid() {
        MainActivity main = fromFriends(server.addUser("Uma", "uma@example.com", "pw"), R.id.fragment_friends_invite_friend_button);
        View root = root(main);
        // The same resource text is the body of both the SMS and the mail invite.
        String text = string(R.string.fragment_invite_friend_invite_text);
        pickCountry(root, R.id.fragment_invite_friend_country_code_picker, 44);
        type(root, R.id.fragment_invite_friend_phone_number_edit_text, "12");
        click(root, R.id.fragment_invite_friend_send_invite_button);
        assertEquals(string(R.string.fragment_invite_friend_phone_number_invalid), ShadowToast.getTextOfLatestToast());
        // An invalid number starts nothing and only shows the invalid-number toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        type(root, R.id.fragment_invite_friend_phone_number_edit_text, "7700900123");
        click(root, R.id.fragment_invite_friend_send_invite_button);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Country 44 plus "7700900123" gives the SMS address "+447700900123".
        assertEquals("smsto:+447700900123", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        assertEquals(text, sms.getStringExtra("sms_body"));

        click(root, R.id.fragment_invite_friend_email_button);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_invite_friend_email_layout).getVisibility());
        type(root, R.id.fragment_invite_friend_email_edit_text, "vic@");
        click(root, R.id.fragment_invite_friend_send_invite_button);
        assertEquals(string(R.string.fragment_invite_friend_email_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        type(root, R.id.fragment_invite_friend_email_edit_text, "vic@example.com");
        click(root, R.id.fragment_invite_friend_send_invite_button);
        // The mail intent arrives wrapped in EXTRA_INTENT of the started intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:vic@example.com", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Returns null when no picker fragment was added, as with an empty phone book; otherwise the
     * picker's root view is its list.
     */
    private static RecyclerView openPicker(MainActivity main) {
        click(root(main), R.id.fragment_invite_friend_select_contact_button);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ContactPicker.TAG);
        return picker == null ? null : (RecyclerView) picker.getView();
    }

    @Test
    public void inviteFromPhoneBookPicksContactAndSendsSms() {
        emptyPhoneBook();
        MainActivity main = fromFriends(server.addUser("Wes", "wes@example.com", "pw"), R.id.fragment_friends_invite_friend_button);
        assertNull(openPicker(main));
        assertEquals(string(R.string.fragment_invite_friend_contact_list_is_empty), ShadowToast.getTextOfLatestToast());

        // Zoe has only a phone and Xan only an e-mail.
        contact("Zoe", "+1 555-010-0300", null);
        contact("Xan", null, "xan@example.com");
        RecyclerView list = openPicker(main);
        row(list, 0);
        // The list shows Xan before Zoe, not in the order the contacts were added.
        assertEquals("Xan\nxan@example.com\nZoe\n+1 555-010-0300\n", texts(list));
        // Picking Zoe strips the spaces and dashes, so "+1 555-010-0300" is sent to as
        // "+15550100300".
        row(list, 1).itemView.performClick();
        idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The latest toast is the failure message, so a missing intent shows why.
        assertNotNull(ShadowToast.getTextOfLatestToast(), sms);
        assertEquals("smsto:+15550100300", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ContactPicker.TAG));
        // After a pick the invite screen's send button stays enabled.
        assertTrue(root(main).findViewById(R.id.fragment_invite_friend_send_invite_button).isEnabled());

        // A contact without a usable number is refused with its message, and the picker closes.
        row(openPicker(main), 0).itemView.performClick();
        idle();
        assertEquals(string(R.string.fragment_invite_friend_phone_number_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ContactPicker.TAG));
    }
}
