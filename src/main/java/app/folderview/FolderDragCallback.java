/*
 * Sets up drag-only reordering for the folder grid: items can be dragged up, down, start or end
 * but never swiped, and a drag never starts on long press, so code holding the ItemTouchHelper has
 * to start it. Moves go to the ItemTouchAdapter given at construction, while selection and release
 * go to the view holder itself when it also implements that interface. The out-of-bounds scroll
 * and onMoved overrides pass straight through to the base class.
 */
package app.folderview;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public final class FolderDragCallback extends ItemTouchHelper.Callback {
    private static final float DEFAULT_ALPHA = 1.0f;
    /**
     * Receives every move as a pair of adapter positions; FolderPopup passes its HomeAdapter here.
     */
    private final ItemTouchAdapter adapter;

    public FolderDragCallback(ItemTouchAdapter mAdapter) {
        this.adapter = mAdapter;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A holder is notified of selection only for a state other than idle.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchAdapter) {
            ((ItemTouchAdapter) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base cleanup runs first, then the holder is told it was released at its current
        // adapter position.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchAdapter) {
            ((ItemTouchAdapter) viewHolder).onItemClear(viewHolder.getAdapterPosition());
        }
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // All four directions are drag flags; the swipe flags are 0.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both positions are read at move time; the adapter's boolean tells ItemTouchHelper
        // whether the move happened, and only true leads on to onMoved.
        return this.adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }
}
