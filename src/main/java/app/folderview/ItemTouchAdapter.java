/*
 * Hooks a drag helper calls with adapter positions during reordering.
 */
package app.folderview;

public interface ItemTouchAdapter {
    void onItemClear(int position);

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemSelected(int position);
}
