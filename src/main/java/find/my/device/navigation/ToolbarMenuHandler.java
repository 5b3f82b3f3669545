/*
 * Drives the toolbar menu of a BaseActivity from its current fragment tag. inflateMenu rebuilds
 * the menu for the visible screen and fades the toolbar in. onMenuItemSelected turns taps into a
 * back step, a wiring dispatch or EventBus posts with numeric codes. Both public fields must be
 * set before either method runs.
 */
package find.my.device.navigation;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import find.my.device.R;
import find.my.device.events.EventBus;
import find.my.device.ui.BaseActivity;
import find.my.device.ui.addplace.AddPlaceFragment;
import find.my.device.ui.follow.EditPlaceFragment;
import find.my.device.ui.friends.FriendsFragment;
import find.my.device.ui.map.MapFragment;
import find.my.device.ui.profile.ProfileEditFragment;
import find.my.device.ui.user.UserFragment;

public final class ToolbarMenuHandler {

    /**
     * Assigned from outside; inflateMenu animates this toolbar and reads the activity's current
     * tag.
     */
    public Toolbar toolbar;
    public BaseActivity activity;

    /**
     * Home goes back through the wiring's activity and search dispatches 207. The refresh and
     * confirm items post 406, 404, 409, 410 or 408 with no payload, and unknown ids are ignored.
     */
    public final void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                BaseActivity.goBack(activity.wiring.activity);
                break;

            case R.id.action_friends_search:
                activity.wiring.dispatch(207);
                break;

            case R.id.action_map_refresh:
                EventBus.getInstance().post(406, null);
                break;

            case R.id.action_profile_edit_confirm:
                EventBus.getInstance().post(404, null);
                break;

            case R.id.action_add_place_confirm:
                EventBus.getInstance().post(409, null);
                break;

            case R.id.action_edit_place_confirm:
                EventBus.getInstance().post(410, null);
                break;

            case R.id.action_user_refresh:
                EventBus.getInstance().post(408, null);
                break;
        }
    }

    public final void inflateMenu(Menu menu) {
        // The menu is cleared first so no item from the previous screen remains; every branch
        // below then inflates into an empty menu.
        menu.clear();
        final String tag = activity.currentTag;

        if (tag != null) {
            if (tag.equals(FriendsFragment.TAG)) {
                activity.getMenuInflater().inflate(R.menu.action_menu_friends, menu);
            } else if (tag.equals(MapFragment.TAG)) {
                activity.getMenuInflater().inflate(R.menu.action_menu_map, menu);

                // The filter item's action view must be a Spinner in action_menu_map, or this cast
                // fails.
                Spinner spinner = (Spinner) menu.findItem(R.id.action_map_filter).getActionView();
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                        R.array.fragment_map_filters, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Posts the selected filter index on event 407. A Spinner also reports its initial
                // selection, position 0, after its adapter is set, so 407 fires once without a
                // tap.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        EventBus.getInstance().post(407, position);
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> parent) {}
                });
            } else if (tag.equals(ProfileEditFragment.TAG)) {
                activity.getMenuInflater().inflate(R.menu.action_menu_profile_edit, menu);
            } else if (tag.equals(AddPlaceFragment.TAG)){
                activity.getMenuInflater().inflate(R.menu.action_menu_add_place, menu);
            } else if (tag.equals(EditPlaceFragment.TAG)){
                activity.getMenuInflater().inflate(R.menu.action_menu_edit_place, menu);
            } else if (tag.equals(UserFragment.FRAGMENT_NAME)) {
                activity.getMenuInflater().inflate(R.menu.action_menu_user, menu);
            } else {
                menu.clear();
            }
        } else {
            menu.clear();
        }

        // The fade-in runs on every call, including when the menu ends up empty.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        toolbar.startAnimation(fadeInAnimation);
    }

}
