package app.dock

import g.app.gl.launcher.LauncherState

/**
 * The items of each home page and of the dock, as their layouts hold them, and the drag or widget
 * resize under way. A drop or a resize that covers other items moves each of them to the nearest
 * cells that are free; when one finds none, the drop or resize is refused.
 */
class HomeDragController {
    private val pages = HashMap<Int, MutableList<ItemInfo>>()
    private val dock = HashMap<Int, MutableList<ItemInfo>>()

    /** The item a long press lifted, until it is dropped. */
    var dragItem: ItemInfo? = null
        private set
    private var resizeItem: ItemInfo? = null

    val isDragging: Boolean
        get() = dragItem != null

    /** Lock home (HOMELOCKED): no item is moved, resized, removed or dropped. */
    val isLocked: Boolean
        get() = LauncherState.prefs.getBoolean("HOMELOCKED", false)

    fun items(isDock: Boolean, page: Int): MutableList<ItemInfo> =
        (if (isDock) dock else pages).getOrPut(page) { ArrayList() }

    fun addItem(info: ItemInfo, isDock: Boolean, page: Int) {
        items(isDock, page).add(info)
    }

    fun removeItem(info: ItemInfo, isDock: Boolean, page: Int) {
        items(isDock, page).remove(info)
    }

    fun clearItems(isDock: Boolean, page: Int) {
        items(isDock, page).clear()
    }

    fun startDrag(info: ItemInfo) {
        if (!isLocked) dragItem = info
    }

    fun endDrag() {
        dragItem = null
    }

    /** Puts each item of the page back at its own cell, with the page's current cell size. */
    fun layoutPage(page: Int) {
        for (info in items(false, page)) {
            info.targetColumn = info.column
            info.targetRow = info.row
            (info.view?.parent as? WorkspaceLayout)?.moveItem(info, false, false)
        }
    }

    /**
     * Drops the dragged item with its top left cell at (x, y) of a page (its index; the dock is
     * isDock) whose rows are saved under pageId. The cell is saved; false leaves all in place.
     */
    fun drop(isDock: Boolean, page: Int, pageId: Int, x: Int, y: Int): Boolean {
        val item = dragItem?.takeUnless { isLocked } ?: return false
        val moves = plan(item, items(isDock, page), isDock, x, y, item.spanX, item.spanY) ?: return false
        apply(moves)
        item.pageId = pageId
        setCell(item, x, y)
        AppActions.updateItem(item)
        return true
    }

    fun startResize(info: ItemInfo) {
        resizeItem = info
    }

    /** Whether the widget being resized may cover these cells, its neighbours moving aside. */
    fun tryResize(x: Int, y: Int, spanX: Int, spanY: Int): Boolean {
        val item = resizeItem?.takeUnless { isLocked } ?: return false
        val (isDock, list) = locate(item) ?: return false
        return plan(item, list, isDock, x, y, spanX, spanY) != null
    }

    /** Moves the items the resized widget now covers to the free cells found for them. */
    fun shiftItemsForDrop() {
        val item = resizeItem ?: return
        val (isDock, list) = locate(item) ?: return
        plan(item, list, isDock, item.cellX, item.cellY, item.spanX, item.spanY)?.let { apply(it) }
    }

    private fun locate(item: ItemInfo): Pair<Boolean, MutableList<ItemInfo>>? {
        pages.values.firstOrNull { list -> list.any { it === item } }?.let { return Pair(false, it) }
        return dock.values.firstOrNull { list -> list.any { it === item } }?.let { Pair(true, it) }
    }

    /**
     * Where the items of the list that the rectangle covers go: for each, in reading order, the
     * free place nearest its own cell. Null when the rectangle leaves the grid or one has no place.
     */
    private fun plan(
        item: ItemInfo, list: List<ItemInfo>, isDock: Boolean, x: Int, y: Int, spanX: Int, spanY: Int
    ): Map<ItemInfo, Pair<Int, Int>>? {
        val prefs = LauncherState.prefs
        val columns = if (isDock) prefs.getInt("DOCKITEMSNO", 5) else prefs.getInt("HOMECOLUMNNO", 4)
        val rows = if (isDock) 1 else prefs.getInt("HOMEROWNO", 5)
        if (x < 0 || y < 0 || x + spanX > columns || y + spanY > rows) return null
        val taken = Array(columns) { BooleanArray(rows) }
        fun fits(cx: Int, cy: Int, w: Int, h: Int) =
            cx + w <= columns && cy + h <= rows && (cx until cx + w).all { i -> (cy until cy + h).all { !taken[i][it] } }
        fun mark(cx: Int, cy: Int, w: Int, h: Int) {
            for (i in cx until minOf(cx + w, columns)) for (j in cy until minOf(cy + h, rows)) taken[i][j] = true
        }
        val covered = ArrayList<ItemInfo>()
        mark(x, y, spanX, spanY)
        for (other in list) {
            if (other === item) continue
            val overlaps = other.cellX < x + spanX && x < other.cellX + other.spanX &&
                other.cellY < y + spanY && y < other.cellY + other.spanY
            if (overlaps) covered.add(other) else mark(other.cellX, other.cellY, other.spanX, other.spanY)
        }
        val moves = LinkedHashMap<ItemInfo, Pair<Int, Int>>()
        for (other in covered.sortedWith(compareBy({ it.cellY }, { it.cellX }))) {
            var best: Pair<Int, Int>? = null
            var bestDistance = Int.MAX_VALUE
            for (cy in 0 until rows) for (cx in 0 until columns) {
                val distance = (cx - other.cellX) * (cx - other.cellX) + (cy - other.cellY) * (cy - other.cellY)
                if (distance < bestDistance && fits(cx, cy, other.spanX, other.spanY)) {
                    best = Pair(cx, cy)
                    bestDistance = distance
                }
            }
            val place = best ?: return null
            mark(place.first, place.second, other.spanX, other.spanY)
            moves[other] = place
        }
        return moves
    }

    private fun apply(moves: Map<ItemInfo, Pair<Int, Int>>) {
        for ((info, cell) in moves) {
            setCell(info, cell.first, cell.second)
            AppActions.updateItem(info)
            when (val parent = info.view?.parent) {
                is WorkspaceLayout -> parent.moveItem(info, true, false)
                is DockView -> parent.moveItem(info, true, false)
            }
        }
    }

    private fun setCell(info: ItemInfo, x: Int, y: Int) {
        info.cellX = x
        info.cellY = y
        info.targetCellX = x
        info.targetCellY = y
        info.originCellX = x
        info.originCellY = y
        info.lastCellX = x
        info.lastCellY = y
    }
}
