/*
 * Covers the contacts tab: uploading the phone book, marking contacts who use the app, the
 * READ_CONTACTS permission, the dialog that a contact row opens, and requesting a contact's
 * location from that dialog. Each test seeds the test server with users, fills the phone book with
 * contact(...), grants or withholds the permission, and opens tab 3 of MainActivity. It then
 * checks the screen's text or the calls the server recorded. contacts() and dialogOf() are
 * package-level helpers that other tests can reuse.
 */
package find.my.device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import find.my.device.dialog.ContactDialog;
import find.my.device.ui.contacts.ContactsFragment;
import find.my.device.ui.finding.FindingLocationFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.user.UserFragment;

import static find.my.device.MessagesTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contacts tab (204), the ContactDialog it opens, and finding a location by name (217). */
public class ContactsTest extends AppTest {

    /**
     * Runs before every test, so each test starts from the phone book that emptyPhoneBook leaves
     * rather than from the previous test's contacts.
     */
    @Before
    public void phoneBook() {
        emptyPhoneBook();
    }

    /**
     * Assumes the current screen is the contacts tab and already has a view; on another screen the
     * id lookup finds nothing.
     */
    static RecyclerView contacts(MainActivity main) {
        return screen(main).getView().findViewById(R.id.fragment_contacts_recycler_view);
    }

    /** Taps a non-user contact and returns the ContactDialog's view. */
    static View dialogOf(MainActivity main, String name) {
        // The row is found by its name text; idle() lets the click's posted work run so the dialog
        // fragment exists before it is looked up by tag.
        row(contacts(main), name).performClick();
        idle();
        // If the click opened another screen, no fragment has this tag and the cast result is
        // null, so the next line fails with an exception rather than a clean assertion.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ContactDialog.TAG);
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    @Test
    public void contactsTabUploadsThePhoneBookAndMarksAppUsers() {
        String ann = server.addUser("Ann", "ann.c1@example.com", "pw");
        // This account exists on the server but is not a friend of the signed-in user, so any
        // "Uses the app" mark comes from the phone-book match alone.
        server.addUser("Bob", "+1 555 010 0001", "pw"); // not Ann's friend
        // The phone book stores the number in a different format from the account's number, yet
        // the row below still reads "Uses the app", so the match does not require identical
        // strings.
        contact("Bob", "(555) 010-0001", null);
        contact("Dora", null, "dora.c1@example.com");
        grant(Manifest.permission.READ_CONTACTS);
        MainActivity main = openTab(startMain(ann), 3);

        assertTrue(screen(main) instanceof ContactsFragment);
        // At least one syncCont call must carry the signed-in user's id and both contact values
        // exactly as the phone book stores them.
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("syncCont ") && c.contains("\"id\":\"" + ann + "\"")
                && c.contains("(555) 010-0001") && c.contains("dora.c1@example.com")));
        RecyclerView list = contacts(main);
        // texts() ends every text with a newline; a contact who is not an app user gets no third
        // line.
        assertEquals("Bob\n(555) 010-0001\nUses the app\n", texts(row(list, "Bob")));
        assertEquals("Dora\ndora.c1@example.com\n", texts(row(list, "Dora")));

        // A contact who is not an app user opens the ContactDialog, while an app user (below)
        // opens that user's screen instead.
        View dialog = dialogOf(main, "Dora");
        assertEquals("Dora\ndora.c1@example.com\n", texts(dialog.findViewById(R.id.dialog_actions_with_selected_contact_name_label))
                + texts(dialog.findViewById(R.id.dialog_actions_with_selected_contact_phone_number_label)));

        row(list, "Bob").performClick();
        idle();
        assertTrue(screen(main) instanceof UserFragment);
        assertEquals("Bob\n", texts(screen(main).getView().findViewById(R.id.fragment_user_name_text_view)));
    }

    @Test
    public void contactsAskForThePermissionAndLoadOnlyWithIt() {
        String ann = server.addUser("Ann", "ann.c2@example.com", "pw");
        contact("Dora", null, "dora.c2@example.com");
        MainActivity main = openTab(startMain(ann), 3);
        // The count is taken after the tab opens without the permission, so the later +1 shows
        // exactly one upload, made after the grant.
        long synced = callCount("syncCont");

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        // Hands the activity a denial for the same request code, as the system would after the
        // user refuses.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Allow access to your contacts to see them here\n", texts(screen(main).getView()));

        grant(Manifest.permission.READ_CONTACTS); // granted later in the settings: the tab opened again loads
        // Leaving for tab 2 and coming back to tab 3 makes the contacts tab check the permission
        // again, and this time it loads.
        openTab(openTab(main, 2), 3);
        assertEquals(synced + 1, callCount("syncCont"));
        assertEquals("Dora\ndora.c2@example.com\n", texts(screen(main).getView()));
    }

    @Test
    public void contactDialogInvitesByPhoneFirstThenByEmail() {
        String ann = server.addUser("Ann", "ann.c3@example.com", "pw");
        contact("Eve", "+15550100003", "eve.c3@example.com");
        contact("Dora", null, "dora.c3@example.com");
        contact("Nobody", null, null);
        grant(Manifest.permission.READ_CONTACTS);
        MainActivity main = openTab(startMain(ann), 3);

        // This contact has both a phone number and an e-mail, so the invite goes out by SMS to the
        // phone number.
        dialogOf(main, "Eve").findViewById(R.id.dialog_actions_with_selected_contact_invite_layout).performClick();
        idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:+15550100003", sms.getData().getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        // After the invite the dialog fragment is removed, so the next dialogOf call opens a fresh
        // one.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ContactDialog.TAG));

        dialogOf(main, "Dora").findViewById(R.id.dialog_actions_with_selected_contact_invite_layout).performClick();
        idle();
        // The started intent wraps the mailto intent in EXTRA_INTENT, as a chooser does, so the
        // address is read from the inner intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:dora.c3@example.com", mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());

        // With neither a phone number nor an e-mail, the dialog hides both the invite action and
        // the location action.
        View none = dialogOf(main, "Nobody");
        assertEquals(View.GONE, none.findViewById(R.id.dialog_actions_with_selected_contact_invite_layout).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.dialog_actions_with_selected_contact_get_location_layout).getVisibility());
    }

    @Test
    public void getLocationOpensTheFilledFormAndShowsTheServersAnswer() {
        String ann = server.addUser("Ann", "ann.c4@example.com", "pw");
        contact("Dora", null, "dora.c4@example.com");
        grant(Manifest.permission.READ_CONTACTS);
        MainActivity main = openTab(startMain(ann), 3);

        // The location action opens the finding form with the contact's name and e-mail already
        // filled in.
        dialogOf(main, "Dora").findViewById(R.id.dialog_actions_with_selected_contact_get_location_layout).performClick();
        idle();
        assertTrue(screen(main) instanceof FindingLocationFragment);
        View form = screen(main).getView();
        assertEquals("Dora\ndora.c4@example.com\n", texts(form.findViewById(R.id.fragment_finding_location_name_edit_text))
                + texts(form.findViewById(R.id.fragment_finding_location_email_edit_text)));
        type(form, R.id.fragment_finding_location_secret_key_edit_text, "s3cret");
        click(form, R.id.fragment_finding_location_send_button);
        // The server records the secret key sent for that e-mail, which shows that the typed value
        // reached the request.
        assertEquals("s3cret", server.lastCode("dora.c4@example.com"));
        TextView answer = form.findViewById(R.id.fragment_finding_location_answer_text_view);
        assertEquals("Location request for Dora sent", answer.getText().toString());

        // Without an e-mail or a phone the server refuses, and its answer is shown.
        type(form, R.id.fragment_finding_location_email_edit_text, "");
        // With the e-mail cleared the server still answers, and the form shows the server's error
        // text in the answer view.
        click(form, R.id.fragment_finding_location_send_button);
        assertEquals("An e-mail or a phone number is required", answer.getText().toString());
    }
}
