/*
 * Connects ItemTouchHelper to a reordering adapter: onItemMoveStart runs when a drag starts,
 * onItemMove gets both positions each time the dragged row passes another, and onItemMoveEnd runs
 * when the row is released. Swiping is off, so onSwiped is never called.
 */
package pl.bralelix.perfectacontrol.widget;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the user drag list rows up and down (long press) to reorder them.
 */
public class ReorderItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ReorderingAdapter adapter;

    public ReorderItemTouchHelperCallback(ReorderingAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags go up and down only; by the base class default, a drag starts on long press.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // This is also called with the idle state when the drag ends, and that call must not start
        // a move.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            adapter.onItemMoveStart();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        adapter.onItemMoveEnd();
    }

    public interface ReorderingAdapter {
        boolean onItemMove(int from, int to);

        void onItemMoveStart();

        void onItemMoveEnd();
    }
}
