package app.folderview;

import kotlin.jvm.internal.DefaultConstructorMarker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

/**
 * Passes moves to the adapter. A view holder is told about selection and clearing only if it also
 * implements ItemTouchAdapter.
 */
public final class FolderDragCallback extends f_2.e_2 {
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

    @Override // androidx.recyclerview.widget.f_2.e_2
    public void A(RecyclerView.D_2 viewHolder, int i2) {
        // A holder is notified of selection only for a nonzero i2.
        if (i2 != 0 && viewHolder instanceof ItemTouchAdapter) {
            ((ItemTouchAdapter) viewHolder).onItemSelected(viewHolder.m());
        }
        super.A(viewHolder, i2);
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public void c(RecyclerView recyclerView, RecyclerView.D_2 viewHolder) {
        // The superclass runs first, then the holder is told its item was cleared.
        super.c(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchAdapter) {
            ((ItemTouchAdapter) viewHolder).onItemClear(viewHolder.m());
        }
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public int k(RecyclerView recyclerView, RecyclerView.D_2 viewHolder) {
        return f_2.e_2.t(51, 0);
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public boolean q() {
        return false;
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public boolean r() {
        return false;
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public boolean y(RecyclerView recyclerView, RecyclerView.D_2 source, RecyclerView.D_2 target) {
        // The adapter's result is returned unchanged. Its positions are read from the two holders
        // at the time of the call.
        return this.adapter.onItemMove(source.m(), target.m());
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public void B(RecyclerView.D_2 viewHolder, int i2) {
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public int p(RecyclerView recyclerView, int i2, int i3, int i4, long j2) {
        return super.p(recyclerView, i2, i3, i4, j2);
    }

    @Override // androidx.recyclerview.widget.f_2.e_2
    public void z(RecyclerView recyclerView, RecyclerView.D_2 viewHolder, int i2, RecyclerView.D_2 target, int i3, int i4, int i5) {
        super.z(recyclerView, viewHolder, i2, target, i3, i4, i5);
    }
}
