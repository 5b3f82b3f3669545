/*
 * Drives the own-profile screens inside MainActivity through simulated taps against the in-process
 * test server, checking what they show, which calls reach the server and which activities or
 * dialogs they start. profileTab registers Ann, opens tab index 4 and stores her id in the id
 * field, which later assertions pass to server.user and lastCall. editScreen builds on profileTab
 * by tapping the edit row. Most tests start from one of these two helpers, act, then drain queued
 * work with idle, directly or through confirm and confirmEdit, before asserting on toasts, dialogs
 * or server state.
 */
package find.my.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import find.my.device.data.PreferenceStore;
import find.my.device.dialog.ChangePasswordDialog;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.auth.AuthActivity;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.places.PlacesFragment;
import find.my.device.ui.profile.ProfileEditFragment;
import find.my.device.ui.profile2.ProfileInfoFragment;
import find.my.device.ui.visibility.VisibilityFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Own profile tab (201), profile edit (202), the password dialog, account deletion and logout. */
public class ProfileTest extends AppTest {

    /**
     * Holds the signed-in user's id for server lookups; JUnit makes a new instance per test, so a
     * value never carries over between tests.
     */
    private String id;

    /** Signs Ann in, opens MainActivity and taps the Profile tab as the user would. */
    private MainActivity profileTab() {
        id = server.addUser("Ann", "ann@example.com", "secret");
        // Tab index 4 is the Profile tab; the next line fails at once if another screen comes up.
        MainActivity main = openTab(startMain(id), 4);
        assertTrue(screen(main) instanceof ProfileInfoFragment);
        return main;
    }

    /** Profile tab, then its edit row. */
    private MainActivity editScreen() {
        MainActivity main = profileTab();
        click(screen(main).getView(), R.id.fragment_profile_info_edit_layout);
        assertTrue(screen(main) instanceof ProfileEditFragment);
        return main;
    }

    /** The toolbar's confirm item that the edit screen's menu shows. */
    private static void confirmEdit(MainActivity main) {
        // Asserting first matters because performIdentifierAction returns false rather than
        // throwing when the item is missing, which would let the test run on without a save.
        assertNotNull(main.getToolbar().getMenu().findItem(R.id.action_profile_edit_confirm));
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_profile_edit_confirm, 0);
        // Lets the update call and its toast finish before callers assert on server state.
        idle();
    }

    /**
     * Only works for androidx AlertDialog instances; any other dialog fails the cast.
     */
    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void profileTabShowsOwnProfileAndItsRowsOpenTheirScreens() {
        MainActivity main = profileTab();
        View root = screen(main).getView();
        String shown = texts(root);
        // texts joins the screen's texts with newlines, so this checks the name directly followed
        // by the label for a user with no premium level.
        assertTrue(shown, shown.contains("Ann\nNo subscription\n"));
        // A non-null result shows the profile was loaded from the server with Ann's id.
        assertNotNull(lastCall("getusernew", id));

        click(root, R.id.fragment_profile_info_edit_layout);
        assertTrue(screen(main) instanceof ProfileEditFragment);
        // Each post(199, null) must bring the profile info screen back, because the next click
        // looks its row up on screen(main)'s view.
        post(199, null);
        click(screen(main).getView(), R.id.fragment_profile_info_map_visible_settings_layout);
        assertTrue(screen(main) instanceof VisibilityFragment);
        post(199, null);
        click(screen(main).getView(), R.id.fragment_profile_info_user_events_layout);
        assertTrue(screen(main) instanceof PlacesFragment);
        post(199, null);

        root = screen(main).getView();
        click(root, R.id.fragment_profile_info_support_layout);
        // The started intent carries the mail intent in EXTRA_INTENT; for a mailto URI the
        // scheme-specific part is the address alone.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@server.example", mail.getData().getSchemeSpecificPart());
        // The mail body includes the user's id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(id));

        // Level 0: the getting-subscription row offers the web page after asking.
        click(root, R.id.fragment_profile_info_getting_subscription_layout);
        // The web page opens only after the question dialog's positive button is pressed.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals("https://server.example/subscription", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void subscriptionLabelFollowsTheServersLevel() {
        String pro = server.addUser("Bob", "bob@example.com", "secret");
        // Premium level "3" is shown as "Pro" and hides both the get and the manage subscription
        // rows.
        server.setPremium(pro, "3");
        MainActivity main = openTab(startMain(pro), 4);
        View root = screen(main).getView();
        assertTrue(texts(root).contains("Bob\nPro\n"));
        assertEquals(View.GONE, root.findViewById(R.id.fragment_profile_info_getting_subscription_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.fragment_profile_info_manage_subscription_layout).getVisibility());
    }

    @Test
    public void logoutClearsTheProfileAndOpensTheSignScreens() {
        MainActivity main = profileTab();
        click(screen(main).getView(), R.id.fragment_profile_info_logout_layout);
        confirm(ShadowDialog.getLatestDialog());
        // Logout clears the stored profile id, finishes MainActivity and starts the sign screens
        // on a cleared task.
        assertNull(PreferenceStore.getProfileId());
        assertTrue(main.isFinishing());
        // The mask is non-zero only when FLAG_ACTIVITY_CLEAR_TASK is among the intent's flags.
        assertNotEquals(0, shadowOf(main).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        next(main, AuthActivity.class);
        // The push token is sent to the server as an empty string.
        assertTrue(lastCall("updToken", id).contains("\"token\":\"\""));
    }

    @Test
    public void failedLoadsAndUploadsSayWhyAndEndTheProgress() {
        id = server.addUser("Ann", "ann@example.com", "secret");
        // Every getusernew call now fails, so both the info screen and the edit screen meet a
        // failed load.
        server.fail("getusernew");
        MainActivity main = openTab(startMain(id), 4);
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));

        // Cleared so the next check proves the edit screen raised its own error toast.
        ShadowToast.reset();
        click(screen(main).getView(), R.id.fragment_profile_info_edit_layout);
        ProfileEditFragment edit = (ProfileEditFragment) screen(main);
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
        // With no profile loaded, the change-password row opens no dialog.
        click(edit.getView(), R.id.fragment_profile_edit_change_password_layout); // nothing to change yet
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ChangePasswordDialog.TAG));

        grantCameraAndStorage();
        // Request code 3413 is where onActivityResult takes camera answers; a result with no
        // "data" bitmap produces no upload.
        edit.onActivityResult(3413, Activity.RESULT_OK, new Intent()); // a camera answer without extras is dropped
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        server.refuse("upload");
        // A refusal shows the server's message rather than the generic error, and both outcomes
        // must turn off the progress indicator.
        edit.onActivityResult(3413, Activity.RESULT_OK, photo);
        idle();
        assertEquals("Refused by the server", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
        server.fail("upload");
        ShadowToast.reset();
        edit.onActivityResult(3413, Activity.RESULT_OK, photo);
        idle();
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(loading(main));
    }

    @Test
    public void editConfirmSendsNameAndStatus() {
        MainActivity main = editScreen();
        View root = screen(main).getView();
        assertTrue(texts(root).startsWith("Ann\n"));
        type(root, R.id.fragment_profile_edit_name_edit_text, "Annie");
        type(root, R.id.fragment_profile_edit_status_edit_text, "At home");
        confirmEdit(main);
        // The server stores the typed values under "Name" and "Status".
        assertEquals("Annie", server.user(id).get("Name").getAsString());
        assertEquals("At home", server.user(id).get("Status").getAsString());
        assertEquals("The profile has been updated", ShadowToast.getTextOfLatestToast());
        // Back on the info screen the header reflects the new name.
        post(199, null);
        assertTrue(texts(screen(main).getView()).startsWith("Annie\n"));
    }

    @Test
    public void cameraPhotoIsUploadedAndSavedWithTheProfile() {
        grantCameraAndStorage();
        MainActivity main = editScreen();
        click(screen(main).getView(), R.id.fragment_profile_edit_image_view);
        PhotoDialog dialog = (PhotoDialog) main.getSupportFragmentManager().findFragmentByTag(PhotoDialog.TAG);
        click(dialog.getView(), R.id.dialog_choose_photo_camera_layout);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Picking the camera closes the photo dialog before the capture intent returns.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PhotoDialog.TAG));

        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Delivers the bitmap as the camera's answer; the photo is uploaded, and its URL reaches
        // the profile only when the edit is confirmed.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, result);
        idle();
        confirmEdit(main);
        // The saved picUrl points at the uploaded file, e.g. ".../files/12.jpg".
        assertTrue(server.user(id).get("picUrl").getAsString().matches(".*/files/\\d+\\.jpg"));
    }

    /** Opens the change-password dialog from the edit screen, fills it and presses Save. */
    private static ChangePasswordDialog changePassword(MainActivity main, String old, String pass, String repeat) {
        // A dialog still showing after a refused entry is reused, because the edit row is on the
        // screen beneath it.
        ChangePasswordDialog dialog = (ChangePasswordDialog) main.getSupportFragmentManager().findFragmentByTag(ChangePasswordDialog.TAG);
        if (dialog == null) {
            click(screen(main).getView(), R.id.fragment_profile_edit_change_password_layout);
            dialog = (ChangePasswordDialog) main.getSupportFragmentManager().findFragmentByTag(ChangePasswordDialog.TAG);
        }
        View root = dialog.getView();
        type(root, R.id.dialog_change_password_old_password_edit_text, old);
        type(root, R.id.dialog_change_password_new_password_edit_text, pass);
        type(root, R.id.dialog_change_password_new_password_repeat_edit_text, repeat);
        click(root, R.id.dialog_change_password_ok_button);
        return dialog;
    }

    @Test
    public void changedPasswordIsSaved() {
        MainActivity main = editScreen();
        ChangePasswordDialog dialog = changePassword(main, "secret", "better1", "better1");
        // A successful change dismisses the dialog.
        assertFalse(dialog.isAdded());
        assertEquals("The password has been changed", ShadowToast.getTextOfLatestToast());
        assertEquals("better1", server.user(id).get("pass").getAsString());
    }

    @Test
    public void passwordDialogRefusesEachWrongEntry() {
        MainActivity main = editScreen();
        // Each row holds the old password, the new one, its repeat and the expected toast;
        // "Secret" differs from "secret" only in case, so the current-password check is
        // case-sensitive.
        String[][] cases = {
                {"", "better1", "better1", "Enter your current password"},
                {"Secret", "better1", "better1", "The current password is incorrect"},
                {"secret", "", "", "Enter a new password"},
                {"secret", "better1", "better2", "The new passwords do not match"},
        };
        // Every refusal keeps the dialog added, so each later case fills the same dialog.
        for (String[] c : cases) {
            ChangePasswordDialog dialog = changePassword(main, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isAdded());
        }
        assertEquals("secret", server.user(id).get("pass").getAsString());
        // No update call is sent for any refused entry.
        assertNull(lastCall("UpdUser", id));
    }

    @Test
    public void deletedAccountIsGoneAndTheSignScreensOpen() {
        MainActivity main = editScreen();
        click(screen(main).getView(), R.id.fragment_profile_edit_delete_account_layout);
        confirm(ShadowDialog.getLatestDialog());
        // The server no longer knows the user, and the local profile id is cleared as on logout.
        assertNull(server.user(id));
        assertEquals("The account has been deleted", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceStore.getProfileId());
        next(main, AuthActivity.class);
    }
}
