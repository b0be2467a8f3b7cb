/*
 * Backs a RecyclerView of home-page tiles, where an item with its label shown is the "+" tile kept
 * at the end to add a page. Taps make a page the main page (stored in prefs under MAINHOMEPAGE by
 * list index) or remove it. Long presses start a drag through the ItemTouchHelper given to
 * setTouchHelper, and onItemMove applies the reorder. Removals and moves keep each item's position
 * equal to its index, mirror the change in AppActions slots and re-save the main page. Every edit
 * sets isChanged.
 */
package app.folderview

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.dock.AppActions
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import java.util.Collections

class HomeAdapter(
        private val items: MutableList<FolderIconHolder>,
        private val width: Int,
        private val height: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchAdapter {

    /**
     * HolderLongClickListener dereferences this with !!, so setTouchHelper must run before any
     * page is long-pressed.
     */
    private var touchHelper: ItemTouchHelper? = null
    /**
     * Set by append, select, remove and move and never cleared here, so it reports any change
     * since the adapter was built.
     */
    private var isChanged = false

    /**
     * Keeps one trailing "+" tile and needs a non-empty list. It returns if the last item already
     * shows its label and adds nothing once MaxPages items exist. With MaxPages 5, four real pages
     * get a fifth item as the tile, while five pages get none.
     */
    private fun addPlaceholder() {
        if (items[items.size - 1].isShowLabel()) return
        if (items.size < MaxPages) {
            val newItem = FolderIconHolder()
            newItem.setShowLabel(true)
            newItem.setIconBitmap(null)
            items.add(newItem)
            notifyItemInserted(items.size)
        }
    }

    /**
     * Turns the last item (the tapped "+" tile) into a real page with AppActions.freeSlot.
     * setShowLabel(false) must come before addPlaceholder, or the last item would still read as
     * the tile and no new one would be added.
     */
    fun appendItem() {
        if (items.size <= MaxPages) {
            val lastItem = items[items.size - 1]
            lastItem.setShowLabel(false)
            lastItem.swapIcons()
            addPlaceholder()
            lastItem.setSlot(AppActions.freeSlot)
            isChanged = true
        }
    }

    fun isChanged(): Boolean {
        return isChanged
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Stores the highlighted page's current index so the main page follows it after indices shift.
     * With nothing highlighted the stored value stays as it was.
     */
    private fun saveHomePage() {
        for (item in items) {
            if (item.isHighlighted()) {
                prefs.edit().putInt("MAINHOMEPAGE", item.getPosition()).apply()
            }
        }
    }

    /**
     * Returns false only for the "+" tile, which tells the click handler to append a page instead.
     * An already-main page returns true with no change. Otherwise the previously stored page is
     * unhighlighted if its index is still in range.
     */
    private fun selectItem(item: FolderIconHolder): Boolean {
        if (item.isShowLabel()) return false
        if (item.isHighlighted()) {
            return true
        }
        item.setHighlighted(true)
        val oldPage = prefs.getInt("MAINHOMEPAGE", 0)
        if (items.size > oldPage) {
            items.get(oldPage).setHighlighted(false)
        }
        prefs.edit().putInt("MAINHOMEPAGE", item.getPosition()).apply()
        // the home follows the new main page when the page manager closes
        isChanged = true
        return true
    }

    private fun applyLayoutSize(layout: RelativeLayout) {
        val params = layout.layoutParams
        params.height = height
        params.width = width
    }

    /**
     * Drag feedback: the picked-up tile grows to 110% over 200 ms and shrinks back to full size on
     * release.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchAdapter {

        private val layout: RelativeLayout = itemView.findViewById(R.id.folder_icon)

        fun getLayout(): RelativeLayout {
            return layout;
        }

        override fun onItemSelected(position: Int) {
            val animatorSet = AnimatorSet()
            animatorSet.play(ObjectAnimator.ofPropertyValuesHolder(this.itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f)).setDuration(200))
            animatorSet.start()
        }

        override fun onItemClear(position: Int) {
            val animatorSet = AnimatorSet()
            animatorSet.play(ObjectAnimator.ofPropertyValuesHolder(this.itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f)).setDuration(200))
            animatorSet.start()
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.folder_icon, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ItemHolder, position)
    }

    fun bindItem(holder: ItemHolder, position: Int) {
        // Any exception leaves the holder only partly bound; it is logged.
        try {
            val item = items[position]
            item.bind(holder.getLayout(), position)
            applyLayoutSize(holder.getLayout())
            item.drawIcon()
            item.getBackIconView()!!.setOnClickListener(HolderClickListener())
            item.getIconView()!!.setOnClickListener(HolderClickListener())
            item.swapIcons()
            item.getIconView()!!.setOnLongClickListener(HolderLongClickListener(holder))
            // a page's remove view; the "+" tile has none
            holder.itemView.findViewById<View>(R.id.iconRemove).apply {
                tag = item
                visibility = if (item.isShowLabel()) View.GONE else View.VISIBLE
                setOnClickListener(HolderClickListener())
            }
            item.applyStyle()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * The item is removed before addPlaceholder, so a "+" tile reappears once the count drops
     * below MaxPages. Later items then shift down by one. For example, removing index 1 from
     * [page0, page1, page2, +] moves page2 from 2 to 1 and the tile from 3 to 2.
     */
    fun removeItem(position: Int) {
        try {
            isChanged = true
            val item = items.get(position)
            AppActions.removeSlot(item.getSlot())
            items.removeAt(position)
            notifyItemRemoved(position)
            addPlaceholder()
            // Fix positions
            for (i in position until items.size) {
                val newItem = items.get(i)
                newItem.setPosition(newItem.getPosition() - 1)
            }
            saveHomePage()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    fun setTouchHelper(helper: ItemTouchHelper) {
        touchHelper = helper
    }

    override fun onItemSelected(position: Int) {}
    override fun onItemClear(position: Int) {}
    /**
     * Any move touching the "+" tile is refused so the tile stays last. A drag is applied as
     * neighbour swaps that also swap AppActions slots. For example, moving from 1 to 3 swaps 1-2
     * and then 2-3, so the dragged page lands at 3 and the pages that were at 2 and 3 end at 1 and
     * 2.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        try {
            val fromItem = items.get(fromPosition)
            val toItem = items.get(toPosition)

            if (fromItem.isShowLabel() || toItem.isShowLabel()) {
                return false
            }
            isChanged = true
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    val animation_item_l = items.get(i)
                    val animation_item_r = items.get(i + 1)
                    AppActions.swapSlots(animation_item_l.getSlot(), animation_item_r.getSlot())
                    animation_item_l.setPosition(i + 1)
                    animation_item_r.setPosition(i)
                    Collections.swap(items, i, i + 1)
                }
            } else if (toPosition + 1 <= fromPosition) {
                for (i in fromPosition downTo toPosition + 1) {
                    val animation_item_l = items.get(i)
                    val animation_item_r = items.get(i - 1)
                    AppActions.swapSlots(animation_item_l.getSlot(), animation_item_r.getSlot())
                    animation_item_l.setPosition(i - 1)
                    animation_item_r.setPosition(i)
                    Collections.swap(items, i, i - 1)
                }
            }
            notifyItemMoved(fromPosition, toPosition)
            saveHomePage()
            return true
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return false
        }
    }

    /**
     * On the "+" tile the long press is consumed without starting a drag.
     */
    private inner class HolderLongClickListener(private val holder: ItemHolder): View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            val item = v.tag as FolderIconHolder
            if (item.isShowLabel()) {
                return true
            }
            touchHelper!!.startDrag(holder)
            return true
        }
    }

    /**
     * The remove view deletes the page at its stored position. Any other view either selects the
     * page as main or, for the "+" tile, appends a page.
     */
    private inner class HolderClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.iconRemove -> {
                    val item = v.tag as FolderIconHolder
                    removeItem(item.getPosition())
                }
                else -> {
                    val item = v.tag as FolderIconHolder
                    if (!selectItem(item)) {
                        appendItem()
                    }
                }
            }
        }
    }

    /**
     * These are getters, so each use reads LauncherState's current values.
     */
    companion object {
        private val MaxPages
            get() = LauncherState.maxPages
        private val prefs
            get() = LauncherState.prefs
    }
}
