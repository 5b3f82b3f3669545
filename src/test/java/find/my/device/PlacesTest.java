/*
 * Robolectric tests for creating, listing and editing places against the shared test server.
 * Helpers seed places and friendships directly on the server, read a user's places back as JSON,
 * count requests by endpoint and value, tap toolbar items through the menu the activity prepares,
 * and fake a camera photo. The tests then drive the add-place, places-list and edit-place screens.
 * They check both what the screens show (markers, circle radius, seek bar, chips, icons, row texts
 * and toasts) and what the server stored afterwards, including followers and the request counts.
 */
package find.my.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.chip.Chip;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import find.my.device.data.PreferenceStore;
import find.my.device.data.UserProfile;
import find.my.device.dialog.ActionsDialog;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.addplace.AddPlaceFragment;
import find.my.device.ui.follow.EditPlaceFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.ui.map.MapFragment;
import find.my.device.ui.places.PlacesFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlacesTest extends AppTest {

    static String addPlace(String owner, String name, String publc) {
        // Every seeded place sits at 52.5,13.4 with radius 300, a description of About plus the
        // name, and a picture URL under the server's files path. The publc value is sent as given,
        // and the new place's id is read from the JSON answer.
        return new JsonParser().parse(serverGet("newPlace", "userid=" + owner + "&Name=" + name + "&Desc=About+" + name + "&picUrl=" + server.url() + "files/" + name
                + ".jpg&X=52.5&Y=13.4&dist=300&publc=" + publc + "&StartDat=2024-05-01+12:00:00")).getAsJsonObject().get("id").getAsString();
    }

    /**
     * Parses the server's list of the user's own places, so a test reads back the stored fields as
     * JSON.
     */
    static JsonArray myPlaces(String me) { return new JsonParser().parse(serverGet("getMyPlaces", "userId=" + me)).getAsJsonArray(); }

    static List<String> followers(JsonObject place) {
        List<String> ids = new ArrayList<>();
        // Collects the id of each follower object, in the server's order.
        for (JsonElement f : place.getAsJsonArray("followers")) ids.add(f.getAsJsonObject().get("id").getAsString());
        return ids;
    }

    /** Requests to an endpoint carrying this value (the server is shared by all tests). */
    static long calls(String endpoint, String value) {
        // A logged call counts when it starts with the endpoint and a space and holds the value as
        // a quoted JSON field value.
        return server.calls().stream().filter(c -> c.startsWith(endpoint + " ") && c.contains(":\"" + value + "\"")).count();
    }

    /** A toolbar tap: the menu the activity prepares for the current screen, then its item handler. */
    static void tapMenu(MainActivity activity, int itemId) {
        // A fresh MenuBuilder is prepared by the activity, so it holds only the items the current
        // screen offers; findItem returns null for any other item.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        idle();
    }

    static String text(Fragment screen, int id) { return ((TextView) screen.getView().findViewById(id)).getText().toString(); }

    static SeekBar seekBar(Fragment screen, int id) { return screen.getView().findViewById(id); }

    /**
     * Robolectric records the resource id a drawable was created from, so icon checks compare it
     * with R.drawable ids.
     */
    static int icon(View root, int id) { return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    static Chip chip(Fragment screen, int groupId, String name) {
        ViewGroup group = screen.getView().findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++)
            if (((Chip) group.getChildAt(i)).getText().toString().equals(name)) return (Chip) group.getChildAt(i);
        throw new AssertionError("no chip " + name);
    }

    static RecyclerView rows(Fragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.fragment_places_recycler_view);
        // The list has no real layout pass in a test; measuring it and laying it out in a 1000 by
        // 2000 box creates the rows before they are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static Fragment openPlaces(MainActivity main, String userId) {
        // Only the profile's id is set. Posting it under code 220 opens the list of that user's
        // places: the own id goes through getMyPlaces, any other id through getUserPlaces.
        UserProfile profile = new UserProfile();
        profile.id = userId;
        post(220, profile);
        assertTrue(screen(main) instanceof PlacesFragment);
        return screen(main);
    }

    static Fragment openEditor(MainActivity main, String me) {
        // The first row of the own list opens its editor.
        rows(openPlaces(main, me)).getChildAt(0).performClick();
        idle();
        assertTrue(screen(main) instanceof EditPlaceFragment);
        return screen(main);
    }

    static void takePhoto(MainActivity main, Fragment screen, int pickId, ActivityController<?> pausing) {
        // Permissions come first; otherwise the pick tap only asks for them and no photo dialog
        // appears.
        grantCameraAndStorage();
        click(screen.getView(), pickId);
        click(((PhotoDialog) main.getSupportFragmentManager().findFragmentByTag(PhotoDialog.TAG)).getView(), R.id.dialog_choose_photo_camera_layout);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // When a controller is given, the activity is paused before the camera result and resumed
        // after it, so the result arrives while the screen is in the background.
        if (pausing != null) pausing.pause();
        // The result carries an 8 by 8 bitmap in the data extra, as a camera thumbnail.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        if (pausing != null) pausing.resume();
        idle();
    }

    // ---- job 1: add place ----

    @Test
    public void addPlaceFromMapButtonSavesPlaceAndFollowsCheckedFriends() {
        String me = server.addUser("Ann", "ann.add@example.com", "secret");
        String bob = server.addUser("Bob", "bob.add@example.com", "secret");
        server.addUser("Carl", "carl.add@example.com", "secret");
        // Only Bob is made a contact, so only he can be offered as a follower.
        serverGet("newContact", "id=" + me + "&friendId=" + bob);
        Location last = new Location("test");
        last.setLatitude(52.5);
        last.setLongitude(13.4);
        // The stored last location becomes the start position of the new place's marker.
        PreferenceStore.saveLocation(last);
        MainActivity main = startMain(me);

        click(screen(main).getView(), R.id.fragment_map_add_place_button);
        Fragment add = screen(main);
        assertTrue(add instanceof AddPlaceFragment);
        GoogleMap map = map(add);
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(52.5, 13.4), marker.getPosition());
        assertTrue(marker.getOptions().isDraggable());
        // The default radius is 250 m.
        assertEquals(250, map.getCircles().get(0).getRadius(), 0);

        // the circle follows the seek bar (radius = progress + 100) and the dragged marker
        seekBar(add, R.id.fragment_add_place_radius_seek_bar).setProgress(400);
        // Progress 400 gives 400 + 100 = 500 m.
        assertEquals("Radius: 500 m", text(add, R.id.fragment_add_place_radius_current_text_view));
        map.performMarkerDrag(marker, new LatLng(52.51, 13.41));
        // Dragging redraws the circle around the new point without leaving a second one.
        assertEquals(1, map.getCircles().size());
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        assertEquals(new LatLng(52.51, 13.41), map.getCircles().get(0).getCenter());

        // One chip: Bob is Ann's contact and Carl is not.
        assertEquals(1, ((ViewGroup) add.getView().findViewById(R.id.fragment_add_place_tracked_users_chip_group)).getChildCount());
        chip(add, R.id.fragment_add_place_tracked_users_chip_group, "Bob").setChecked(true);
        // Toggling visibility makes the place hidden, stored as publc 0.
        click(add.getView(), R.id.fragment_add_place_visibility_layout);
        assertEquals(R.drawable.ic_invisible, icon(add.getView(), R.id.fragment_add_place_visibility_image_view));
        type(add.getView(), R.id.fragment_add_place_name_edit_text, "Home");
        type(add.getView(), R.id.fragment_add_place_description_edit_text, "Where I live");
        tapMenu(main, R.id.action_add_place_confirm);

        assertEquals(1, myPlaces(me).size());
        JsonObject place = myPlaces(me).get(0).getAsJsonObject();
        // The name, description, 500 m radius and hidden flag were all saved; the position is the
        // dragged one.
        assertEquals("Home|Where I live|500|0", place.get("Name").getAsString() + "|" + place.get("Desc").getAsString() + "|"
                + place.get("dist").getAsString() + "|" + place.get("publc").getAsString());
        assertEquals("52.51,13.41", place.get("X").getAsString() + "," + place.get("Y").getAsString());
        assertEquals(Collections.singletonList(bob), followers(place));
        // Exactly one followPlace call for the new place, for checked Bob.
        assertEquals(1, calls("followPlace", place.get("id").getAsString()));
        assertEquals(main.getString(R.string.fragment_add_place_created), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof MapFragment);
    }

    @Test
    public void addPlaceFromLongClickRefusesEmptyFieldsAndUploadsPickedPhoto() {
        String me = server.addUser("Dora", "dora.add@example.com", "secret");
        MainActivity main = startMain(me);
        // A long click opens the actions dialog, whose add-event entry starts the add-place screen
        // at that point.
        map(screen(main)).performMapLongClick(new LatLng(48.85, 2.35));
        idle();
        click(main.getSupportFragmentManager().findFragmentByTag(ActionsDialog.TAG).getView(), R.id.dialog_actions_with_map_long_click_add_event_layout);
        Fragment add = screen(main);
        assertTrue(add instanceof AddPlaceFragment);
        assertEquals(new LatLng(48.85, 2.35), map(add).getMarkers().get(0).getPosition());

        // no description: refused with its message, nothing sent
        type(add.getView(), R.id.fragment_add_place_name_edit_text, "Cafe");
        tapMenu(main, R.id.action_add_place_confirm);
        assertEquals(main.getString(R.string.fragment_add_place_need_all_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls("newPlace", me));
        // After a refused save the add-place screen stays open.
        assertSame(add, screen(main));

        // without the permissions the tap only asks for them
        click(add.getView(), R.id.fragment_add_place_pick_image_text_view);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PhotoDialog.TAG));
        takePhoto(main, add, R.id.fragment_add_place_pick_image_text_view, null);
        // The uploaded photo's URL is kept in the image view's tag and is saved as picUrl.
        String url = String.valueOf(add.getView().findViewById(R.id.fragment_add_place_image_view).getTag());
        assertTrue(url, url.startsWith(server.url() + "files/"));

        type(add.getView(), R.id.fragment_add_place_description_edit_text, "Coffee");
        tapMenu(main, R.id.action_add_place_confirm);
        JsonObject place = myPlaces(me).get(0).getAsJsonObject();
        // The untouched defaults are saved as they were: visible (publc 1) and 250 m.
        assertEquals(url + "|1|250", place.get("picUrl").getAsString() + "|" + place.get("publc").getAsString() + "|" + place.get("dist").getAsString());
        // No chip was checked, so no follow call is made.
        assertEquals(0, calls("followPlace", place.get("id").getAsString()));
        assertTrue(screen(main) instanceof MapFragment);
    }

    // ---- job 2: places list ----

    @Test
    public void ownPlacesAreListedDeletableAndOpenTheEditor() throws Exception {
        String me = server.addUser("Eve", "eve.list@example.com", "secret");
        addPlace(me, "Park", "1");
        String gym = addPlace(me, "Gym", "0");
        MainActivity main = startMain(me);
        Fragment places = openPlaces(main, me);
        // The own list loads through getMyPlaces exactly once.
        assertEquals(1, calls("getMyPlaces", me));
        RecyclerView rows = rows(places);
        assertEquals(2, rows.getChildCount());
        // The expected date is the seeded start time parsed with a +0400 offset and then formatted
        // with the device's date format, so the check follows the locale and time zone the test
        // runs with.
        String date = DateFormat.getDateFormat(main).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse("2024-05-01 12:00:00 +0400"));
        assertEquals("Park\nAbout Park\nRadius: 300 m\n" + date + "\n", texts(rows.getChildAt(0)));
        // The public Park shows the visible icon, and the hidden Gym shows the invisible one.
        assertEquals(R.drawable.ic_visible, icon(rows.getChildAt(0), R.id.item_place_visibility_image_view));
        assertEquals(R.drawable.ic_invisible, icon(rows.getChildAt(1), R.id.item_place_visibility_image_view));

        // delete asks first, then removes the row and the place
        click(rows.getChildAt(1), R.id.item_place_delete_image_view);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one delEvent for Gym; the list and the server each keep one place.
        assertEquals(1, calls("delEvent", gym));
        assertEquals(1, rows(places).getChildCount());
        assertEquals(1, myPlaces(me).size());

        rows(places).getChildAt(0).performClick();
        idle();
        assertTrue(screen(main) instanceof EditPlaceFragment);
        // The editor opens filled with the tapped place.
        assertEquals("Park", text(screen(main), R.id.fragment_edit_place_name_edit_text));
    }

    @Test
    public void friendsPlacesAreReadOnlyAndAnEmptyListSaysSo() {
        String me = server.addUser("Finn", "finn.list@example.com", "secret");
        String gus = server.addUser("Gus", "gus.list@example.com", "secret");
        addPlace(gus, "Lake", "1");
        addPlace(gus, "Secret", "0");
        MainActivity main = startMain(me);
        Fragment places = openPlaces(main, gus);
        // Another user's list loads through getUserPlaces.
        assertEquals(1, calls("getUserPlaces", gus));
        RecyclerView rows = rows(places);
        // Only Lake is listed; Secret, stored with publc 0, is not shown to others.
        assertEquals(1, rows.getChildCount());
        assertTrue(texts(rows.getChildAt(0)).startsWith("Lake\n"));
        // Another user's rows offer no delete, and tapping one opens no editor.
        assertNotEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.item_place_delete_image_view).getVisibility());
        rows.getChildAt(0).performClick();
        idle();
        assertSame(places, screen(main));
        // With rows present, the empty text stays hidden.
        assertNotEquals(View.VISIBLE, places.getView().findViewById(R.id.fragment_places_empty_text_view).getVisibility());

        Fragment own = openPlaces(main, me);
        assertEquals(0, rows(own).getChildCount());
        // An empty own list shows only the empty message.
        assertEquals(main.getString(R.string.fragment_places_empty), texts(own.getView()).trim());
    }

    // ---- job 3: edit place ----

    @Test
    public void editPlaceShowsThePlaceAndSavesChangesAndFollowers() throws Exception {
        String me = server.addUser("Hana", "hana.edit@example.com", "secret");
        String bob = server.addUser("Bob", "bob.edit@example.com", "secret");
        String carl = server.addUser("Carl", "carl.edit@example.com", "secret");
        serverGet("newContact", "id=" + me + "&friendId=" + bob);
        serverGet("newContact", "id=" + me + "&friendId=" + carl);
        String park = addPlace(me, "Park", "1");
        // Bob already follows the park, so his chip starts checked and Carl's does not.
        serverGet("followPlace", "userId=" + bob + "&eventId=" + park);
        MainActivity main = startMain(me);
        Fragment edit = openEditor(main, me);

        GoogleMap map = map(edit);
        assertEquals(new LatLng(52.5, 13.4), map.getMarkers().get(0).getPosition());
        assertEquals(300, map.getCircles().get(0).getRadius(), 0);
        // The seek bar holds radius − 100, so 300 m shows as progress 200.
        assertEquals(200, seekBar(edit, R.id.fragment_edit_place_radius_seek_bar).getProgress());
        assertEquals("Radius: 300 m", text(edit, R.id.fragment_edit_place_radius_current_text_view));
        assertEquals("About Park", text(edit, R.id.fragment_edit_place_description_edit_text));
        // The editor keeps the loaded picture as a Uri tag.
        assertEquals(Uri.parse(server.url() + "files/Park.jpg"), edit.getView().findViewById(R.id.fragment_edit_place_image_view).getTag());
        assertEquals(R.drawable.ic_visible, icon(edit.getView(), R.id.fragment_edit_place_visibility_image_view));
        Chip bobChip = chip(edit, R.id.fragment_edit_place_tracked_users_chip_group, "Bob");
        Chip carlChip = chip(edit, R.id.fragment_edit_place_tracked_users_chip_group, "Carl");
        assertTrue(bobChip.isChecked());
        assertFalse(carlChip.isChecked());

        type(edit.getView(), R.id.fragment_edit_place_name_edit_text, "Big park");
        seekBar(edit, R.id.fragment_edit_place_radius_seek_bar).setProgress(600);
        map.performMarkerDrag(map.getMarkers().get(0), new LatLng(52.6, 13.5));
        // Progress 600 gives 700 m; the newest circle is read from the end of the list.
        assertEquals(700, map.getCircles().get(map.getCircles().size() - 1).getRadius(), 0);
        click(edit.getView(), R.id.fragment_edit_place_visibility_layout);
        assertEquals(R.drawable.ic_invisible, icon(edit.getView(), R.id.fragment_edit_place_visibility_image_view));
        // Swapping the chips replaces the followers instead of adding to them.
        bobChip.setChecked(false);
        carlChip.setChecked(true);
        tapMenu(main, R.id.action_edit_place_confirm);

        JsonObject place = myPlaces(me).get(0).getAsJsonObject();
        assertEquals("Big park|700|0", place.get("Name").getAsString() + "|" + place.get("dist").getAsString() + "|" + place.get("publc").getAsString());
        assertEquals("52.6,13.5", place.get("X").getAsString() + "," + place.get("Y").getAsString());
        // After the save, only Carl follows the place.
        assertEquals(Collections.singletonList(carl), followers(place));
        assertEquals(main.getString(R.string.fragment_edit_place_updated), ShadowToast.getTextOfLatestToast());
        // back on the list, reloaded, the start date as it was made
        assertTrue(screen(main) instanceof PlacesFragment);
        String date = DateFormat.getDateFormat(main).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse("2024-05-01 12:00:00 +0400"));
        // The reloaded list shows the new name and radius; the description and start date stay as
        // they were made.
        assertEquals("Big park\nAbout Park\nRadius: 700 m\n" + date + "\n", texts(rows(screen(main)).getChildAt(0)));
    }

    @Test
    public void editPlaceRefusesEmptyFieldsAndStillSavesAfterAPhotoPick() {
        String me = server.addUser("Ivan", "ivan.edit@example.com", "secret");
        String lake = addPlace(me, "Lake", "0");
        storeProfile(me);
        // The activity is built here by hand, so its controller can pause and resume it around the
        // camera result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        Fragment edit = openEditor(main, me);
        assertEquals(R.drawable.ic_invisible, icon(edit.getView(), R.id.fragment_edit_place_visibility_image_view));

        type(edit.getView(), R.id.fragment_edit_place_description_edit_text, "");
        tapMenu(main, R.id.action_edit_place_confirm);
        assertEquals(main.getString(R.string.fragment_edit_place_need_all_fields), ShadowToast.getTextOfLatestToast());
        // An emptied description is refused before any updPlace call.
        assertEquals(0, calls("updPlace", lake));

        // the camera sends the app to the background; its result arrives before the screen resumes
        takePhoto(main, edit, R.id.fragment_edit_place_pick_image_text_view, controller);
        String url = String.valueOf(edit.getView().findViewById(R.id.fragment_edit_place_image_view).getTag());
        assertTrue(url, url.startsWith(server.url() + "files/"));

        type(edit.getView(), R.id.fragment_edit_place_description_edit_text, "Cold water");
        tapMenu(main, R.id.action_edit_place_confirm);
        JsonObject place = myPlaces(me).get(0).getAsJsonObject();
        // The save after the photo keeps the new description and the uploaded picture URL.
        assertEquals("Cold water|" + url, place.get("Desc").getAsString() + "|" + place.get("picUrl").getAsString());
        assertTrue(screen(main) instanceof PlacesFragment);
    }
}
