package app.dock

/** The items of each home page and of the dock, as their layouts hold them, and the drag under way. */
class HomeDragController {
    private val pages = HashMap<Int, MutableList<ItemInfo>>()
    private val dock = HashMap<Int, MutableList<ItemInfo>>()
    private var dragItem: ItemInfo? = null

    val isDragging: Boolean
        get() = dragItem != null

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
        dragItem = info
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
}
