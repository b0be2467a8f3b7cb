package app.dock

import android.content.ContentValues
import app.upgrade.AppDatabase
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.LauncherState

/** Writes home and dock items (drag_drop_table) and folder entries, and reloads the home. */
object AppActions {
    private fun values(info: ItemInfo) = ContentValues().apply {
        put("pageid", info.pageId)
        put("x", info.cellX)
        put("y", info.cellY)
        put("spanx", info.spanX)
        put("spany", info.spanY)
        put("pname", info.packageName)
        put("cname", info.className)
        put("intent", info.intentUri)
        put("current_icon", info.customIcon)
        put("icon", info.defaultIcon)
        put("label", info.title)
        put("widgetid", info.appWidgetId)
    }

    /** Inserts the item as a new row and gives it the row's id. */
    fun addItem(info: ItemInfo) {
        info.id = AppDatabase.getDatabase().insert("drag_drop_table", null, values(info)).toInt()
    }

    fun updateItem(info: ItemInfo) {
        AppDatabase.getDatabase().update("drag_drop_table", values(info), "id=?", arrayOf(info.id.toString()))
    }

    fun deleteItem(info: ItemInfo) {
        AppDatabase.getDatabase().delete("drag_drop_table", "id=?", arrayOf(info.id.toString()))
    }

    /** Takes an app out of its folder (table folderapps). */
    fun remove(app: AppDetail) {
        AppDatabase.getDatabase().delete(
            "folderapps", "id=? AND pname=? AND cname=?",
            arrayOf(app.id.toString(), app.packageName, app.className)
        )
    }

    /** Takes the icons of a folder page (pname = its page id) off the home pages and the dock. */
    fun removeFolder(folderId: String) {
        AppDatabase.getDatabase().delete("drag_drop_table", "pname=?", arrayOf(folderId))
        refresh()
    }

    /** Has the home screen reload its pages and dock from the table. */
    fun refresh() {
        LauncherState.host?.reloadLayout()
    }
}
