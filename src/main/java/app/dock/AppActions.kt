package app.dock

import android.appwidget.AppWidgetProviderInfo
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import app.folders.FolderDb
import app.upgrade.AppDatabase
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.ContextInitializer
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ThemeHelper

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

    /** Opens the database and prefs for a caller that runs without the home screen. */
    fun initialize(context: Context) {
        ContextInitializer(context)
    }

    /**
     * Gives a new shortcut (pname appKey, cname key) the first free cell of the home pages, in
     * page order, and the row it is saved as; null when every page is full.
     */
    fun resolveItem(info: ItemInfo): ItemInfo? {
        val db = AppDatabase.getDatabase()
        val prefs = LauncherState.prefs
        val columns = prefs.getInt("HOMECOLUMNNO", 4)
        val rows = prefs.getInt("HOMEROWNO", 5)
        val pageIds = LinkedHashSet<Int>()
        db.rawQuery("SELECT id FROM page_table ORDER BY rowid", null).use { while (it.moveToNext()) pageIds.add(it.getInt(0)) }
        db.rawQuery("SELECT DISTINCT pageid FROM drag_drop_table WHERE pageid>=0 ORDER BY pageid", null)
            .use { while (it.moveToNext()) pageIds.add(it.getInt(0)) }
        if (pageIds.isEmpty()) pageIds.add(0)
        for (page in pageIds) {
            val taken = takenCells(page, columns, rows)
            for (y in 0 until rows) for (x in 0 until columns) if (!taken[x][y]) {
                info.pageId = page
                info.cellX = x
                info.cellY = y
                info.title = info.label
                info.defaultIcon = info.iconBytes
                val pname = LauncherState.splitPackageKey(info.packageName!!).last()
                info.intentUri = Intent(Intent.ACTION_MAIN).setPackage(pname).toUri(0)
                return info
            }
        }
        return null
    }

    /** The cells (columns by rows) that the items of a page cover. */
    private fun takenCells(page: Int, columns: Int, rows: Int): Array<BooleanArray> {
        val taken = Array(columns) { BooleanArray(rows) }
        AppDatabase.getDatabase().rawQuery("SELECT x, y, spanx, spany FROM drag_drop_table WHERE pageid=?", arrayOf(page.toString())).use {
            while (it.moveToNext()) for (x in it.getInt(0) until minOf(it.getInt(0) + it.getInt(2), columns))
                for (y in it.getInt(1) until minOf(it.getInt(1) + it.getInt(3), rows)) taken[x][y] = true
        }
        return taken
    }

    /**
     * Saves a bound widget on the first free cells of the main home page that fit its size (cells
     * of HOMETXTWIDTH by HOMEIMGHEIGHT + HOMETXTHEIGHT) and has the home show it; false when none fit.
     */
    fun addWidget(widgetId: Int, provider: AppWidgetProviderInfo): Boolean {
        val prefs = LauncherState.prefs
        val columns = prefs.getInt("HOMECOLUMNNO", 4)
        val rows = prefs.getInt("HOMEROWNO", 5)
        val cellHeight = prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20)
        val info = ItemInfo()
        info.spanX = ((provider.minWidth + prefs.getInt("HOMETXTWIDTH", 70) - 1) / prefs.getInt("HOMETXTWIDTH", 70)).coerceIn(1, columns)
        info.spanY = ((provider.minHeight + cellHeight - 1) / cellHeight).coerceIn(1, rows)
        // MAINHOMEPAGE is the main page's place in page_table's order
        info.pageId = AppDatabase.getDatabase().rawQuery("SELECT id FROM page_table ORDER BY rowid LIMIT 1 OFFSET ?",
            arrayOf(prefs.getInt("MAINHOMEPAGE", 0).toString())).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val taken = takenCells(info.pageId, columns, rows)
        for (y in 0..rows - info.spanY) for (x in 0..columns - info.spanX) {
            if ((x until x + info.spanX).any { column -> (y until y + info.spanY).any { taken[column][it] } }) continue
            info.cellX = x
            info.cellY = y
            info.packageName = provider.provider.packageName
            info.className = LauncherState.bangMarker + provider.provider.className
            info.title = LauncherState.bracketMarker
            info.widgetId = widgetId
            addItem(info)
            refresh()
            return true
        }
        return false
    }

    fun saveItem(info: ItemInfo) {
        addItem(info)
    }

    /** Takes the icons of a folder page (pname = its page id) off the home pages and the dock. */
    fun removeFolder(folderId: String) {
        AppDatabase.getDatabase().delete("drag_drop_table", "pname=?", arrayOf(folderId))
        refresh()
    }

    /** A new, empty home page: the next unused page id, added last in page_table. */
    val freeSlot: Int
        get() {
            val db = AppDatabase.getDatabase()
            val slot = db.rawQuery(
                "SELECT MAX(m) FROM (SELECT MAX(id) AS m FROM page_table UNION SELECT MAX(pageid) FROM drag_drop_table)", null
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) + 1 else 0 }.coerceAtLeast(0)
            db.execSQL("INSERT INTO page_table(id) VALUES(?)", arrayOf(slot))
            return slot
        }

    /** Swaps the places of two pages in the page order (page_table's row order); their items stay with them. */
    fun swapSlots(first: Int, second: Int) {
        AppDatabase.getDatabase().execSQL(
            "UPDATE page_table SET id = CASE id WHEN ? THEN ? ELSE ? END WHERE id IN (?, ?)",
            arrayOf(first, second, first, first, second)
        )
    }

    /** Deletes a page and the items on it. */
    fun removeSlot(slot: Int) {
        AppDatabase.getDatabase().delete("page_table", "id=?", arrayOf(slot.toString()))
        AppDatabase.getDatabase().delete("drag_drop_table", "pageid=?", arrayOf(slot.toString()))
    }

    /** The home's normal layout mode (LauncherState's default), restored when the page manager closes. */
    fun getLayoutMode(): Int = 1

    /**
     * An app dropped on a folder item joins the folder last (FolderDb.replaceFolderApp) and leaves
     * its cell; the folder item keeps the icon FolderIconCache builds from its new contents.
     */
    fun addToFolder(folder: ItemInfo, app: ItemInfo) {
        val folderId = folder.packageName!!
        FolderDb.replaceFolderApp(folderId.toInt(), app.packageName, app.className, -1)
        deleteItem(app)
        val cache = FolderIconCache()
        cache.removeFromList(folderId)
        cache.getEntry(folderId, LauncherState.repository.context)?.icon?.let { folder.customIcon = ThemeHelper.drawableToPng(it) }
        updateItem(folder)
        refresh()
    }

    /**
     * An app dropped on another app: a new folder (table folder, the next free id) holds the target
     * and then the app, and the target's cell becomes the folder item that addToFolder saves.
     */
    fun makeFolder(target: ItemInfo, app: ItemInfo, name: String) {
        val db = AppDatabase.getDatabase()
        val folderId = db.rawQuery("SELECT MAX(id) FROM (SELECT id FROM folder UNION SELECT id FROM folderapps)", null)
            .use { if (it.moveToFirst()) it.getInt(0) + 1 else 1 }
        db.insert("folder", null, ContentValues().apply { put("id", folderId); put("name", name) })
        FolderDb.replaceFolderApp(folderId, target.packageName, target.className, -1)
        target.packageName = folderId.toString()
        target.className = LauncherState.folderPackage
        target.title = name
        addToFolder(target, app)
    }

    /** Has the home screen reload its pages and dock from the table. */
    fun refresh() {
        LauncherState.host?.reloadLayout()
    }
}
