/*
 * Lets RecyclerView rows be swiped left for removal. ItemTouchHelper calls the two-argument
 * onSwiped, which forwards to the abstract one-argument version that subclasses implement.
 * onChildDraw paints a red strip into the space the moving row uncovers, and dragging is disabled.
 */
package find.my.device.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import find.my.device.R;

/**
 * Swipe-to-delete for list rows: a row swiped left shows a red background and is handed to
 * onSwiped(ViewHolder), which decides what happens to it.
 */
public abstract class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final ColorDrawable background;

    public SwipeCallback(Context context) {
        // Zero drag flags turn off reordering, and only LEFT is allowed as a swipe direction.
        super(0, ItemTouchHelper.LEFT);
        background = new ColorDrawable(ContextCompat.getColor(context, R.color.red400));
    }

    public abstract void onSwiped(RecyclerView.ViewHolder viewHolder);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        onSwiped(viewHolder);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View item = viewHolder.itemView;
        // dX is negative when swiping left, so the strip runs from right plus dX to the right
        // edge; for example, right 1080 and dX -200 give 880 to 1080.
        background.setBounds(item.getRight() + (int) dX, item.getTop(), item.getRight(), item.getBottom());
        background.draw(canvas);
        // The default drawing runs after the background, so the row is painted on top of the
        // strip.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
