/*
 * Mirrors bottom-sheet drags into UserFragment: a settled expanded or collapsed state updates its
 * sheet state, and sliding rotates its arrow.
 */
package find.my.device.ui.user;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

final class UserSheetCallback extends BottomSheetBehavior.BottomSheetCallback {

    final UserFragment fragment;

    UserSheetCallback(UserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStateChanged(View bottomSheet, int newState) {
        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            fragment.setSheetExpanded(true);
        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            fragment.setSheetExpanded(false);
        }
    }

    @Override
    public final void onSlide(View bottomSheet, float slideOffset) {
        // An offset of 0 (collapsed) gives 0°, 1 (expanded) gives 180°, and 0.5 gives 90°.
        fragment.upDownArrow.setRotation(slideOffset * 180);
    }
}
