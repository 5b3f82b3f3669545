/*
 * Shows users as checkable chips whose tags hold their ids. setUsers rebuilds the chips,
 * setCheckedUsers marks the given users, and the two getters read back checked and unchecked ids.
 * setUsers must run first, because setCheckedUsers only changes chips that already exist.
 */
package find.my.device.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import find.my.device.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * One checkable chip per user; each chip carries the user's id as its tag.
 */
public class UsersChipGroup extends ChipGroup {

    public UsersChipGroup(Context context) {
        super(context);
    }

    public UsersChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsers(List<UserProfile> users) {
        // Clears earlier chips so repeated calls do not add duplicates.
        removeAllViews();
        for (UserProfile user : users) {
            Chip chip = new Chip(getContext());
            chip.setText(user.getName());
            chip.setCheckable(true);
            chip.setCheckedIconVisible(true);
            chip.setTag(user.id);
            addView(chip);
        }
    }

    /**
     * Checks the chips of the given users and unchecks the others.
     */
    public void setCheckedUsers(List<UserProfile> users) {
        List<String> ids = new ArrayList<>();
        for (UserProfile user : users)
            ids.add(user.id);
        for (int i = 0; i < getChildCount(); i++)
            ((Chip) getChildAt(i)).setChecked(ids.contains(getChildAt(i).getTag()));
    }

    public List<String> getCheckedUsersList() {
        return getUsersList(true);
    }

    public List<String> getUncheckedUsersList() {
        return getUsersList(false);
    }

    private List<String> getUsersList(boolean checked) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            Chip chip = (Chip) getChildAt(i);
            // Each chip lands in exactly one of the two lists, so together they cover every chip.
            if (chip.isChecked() == checked)
                ids.add((String) chip.getTag());
        }
        return ids;
    }
}
