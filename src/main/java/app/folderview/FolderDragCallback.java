package app.folderview;

import kotlin.jvm.internal.DefaultConstructorMarker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Passes moves to the adapter. A view holder is told about selection and clearing only if it also
 * implements ItemTouchAdapter.
 */
public final class FolderDragCallback extends ItemTouchHelper.Callback {
    public static final Companion Companion = new Companion(null);
    private static final float DEFAULT_ALPHA = 1.0f;
    private final ItemTouchAdapter adapter;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public FolderDragCallback(ItemTouchAdapter mAdapter) {
        this.adapter = mAdapter;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int i2) {
        // A holder is notified of selection only for a nonzero i2.
        if (i2 != 0 && viewHolder instanceof ItemTouchAdapter) {
            ((ItemTouchAdapter) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, i2);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass runs first, then the holder is told its item was cleared.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchAdapter) {
            ((ItemTouchAdapter) viewHolder).onItemClear(viewHolder.getAdapterPosition());
        }
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(51, 0);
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
        // The adapter's result is returned unchanged. Its positions are read from the two holders
        // at the time of the call.
        return this.adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i2) {
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int i2, int i3, int i4, long j2) {
        return super.interpolateOutOfBoundsScroll(recyclerView, i2, i3, i4, j2);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int i2, RecyclerView.ViewHolder target, int i3, int i4, int i5) {
        super.onMoved(recyclerView, viewHolder, i2, target, i3, i4, i5);
    }
}
