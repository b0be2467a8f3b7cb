/*
 * Saves chosen sections of the launcher's settings as one JSON string and writes them back.
 * backupItems runs on another thread and releases a latch when done; getBackupData blocks on that
 * latch before reading the text. parseBackup checks the version, lists the section tags present
 * and keeps the parsed object, which restoreItems then writes back: preferences per section, table
 * rows inside one database transaction, and files under filesDir. Widget rows are held back in
 * restoredItems rather than inserted. The sections map ties each tag to a key pattern, tables and
 * files.
 */
package app.settings

import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import app.dock.ItemInfo
import app.upgrade.AppDatabase
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ThemeHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The backup file of BackUpRestore: one JSON object on one line, {"version": 1, TAG: SECTION, ...},
 * a TAG ("[HOME]->", ...) for each section saved. A SECTION holds "prefs" (key: value), "tables"
 * (name: rows, a row being column: value, a BLOB as {"blob": base64}) and "files" (name under
 * filesDir: base64; "wallpaper" is the system wallpaper as PNG).
 */
class BackupManager(private val context: Context) {
    /**
     * Written only when at least one section had content, and always under this object's lock.
     */
    private var backupData = ""
    /**
     * A count of one: after the first backupItems finishes, await returns at once on every later
     * call, since the count cannot go back up.
     */
    private val built = java.util.concurrent.CountDownLatch(1)
    /**
     * Set only by a parse whose status is SUCCESS; restoreItems returns false while it is null.
     */
    private var restoreBuffer: JSONObject? = null

    /** Widgets of a restored home: each must be bound again, then saved with its new id. */
    val restoredItems = ArrayList<ItemInfo>()

    /**
     * The key pattern is compiled to a Regex and used with matches, which needs the whole key to
     * match: "COLUMNNO" in the drawer section takes COLUMNNO but not HOMECOLUMNNO.
     */
    private class Section(
        prefs: String,
        val tables: List<String> = emptyList(),
        val files: List<String> = emptyList()
    ) {
        val prefs = Regex(prefs)
    }

    /** Builds the text of the chosen sections that hold anything; getBackupData returns it. */
    @Synchronized
    fun backupItems(tags: List<String>) {
        try {
            // The version is the first key, so a length above 1 at the end means at least one
            // section was added.
            val backup = JSONObject().put("version", VERSION)
            for (tag in tags) {
                val section = sections[tag] ?: continue
                val prefs = JSONObject()
                // Values go in as SharedPreferences returns them, so their JSON type follows the
                // stored type.
                for ((key, value) in LauncherState.prefs.all) {
                    if (section.prefs.matches(key)) prefs.put(key, value)
                }
                val tables = JSONObject()
                for (table in section.tables) tables.put(table, readTable(table))
                val files = JSONObject()
                for (name in section.files) {
                    val file = File(context.filesDir, name)
                    // A missing file adds no entry.
                    if (file.exists()) files.put(name, encode(file.readBytes()))
                }
                if (tag == WALLPAPER) {
                    // A wallpaper that is not a BitmapDrawable gives a null bitmap; when no PNG
                    // results, nothing is added.
                    val wallpaper = WallpaperManager.getInstance(context).drawable as? BitmapDrawable
                    val png = ThemeHelper.bitmapToPng(wallpaper?.bitmap)
                    if (png != null) files.put(WALLPAPER_FILE, encode(png))
                }
                // Every listed table was put above, so getJSONArray finds each one.
                val rows = section.tables.sumOf { tables.getJSONArray(it).length() }
                // A section with no preferences, rows or files is left out, so parseBackup will
                // not offer its tag.
                if (prefs.length() + rows + files.length() > 0) {
                    backup.put(tag, JSONObject().put("prefs", prefs).put("tables", tables).put("files", files))
                }
            }
            // With no section added, backupData keeps its earlier value, which starts as "".
            if (backup.length() > 1) backupData = backup.toString()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        } finally {
            // Counting down in finally lets getBackupData return even when the build failed.
            built.countDown()
        }
    }

    /** The backup text, or "" when nothing was saved; waits for backupItems, which runs on its own thread. */
    fun getBackupData(): String {
        // Waiting happens outside the lock: backupItems is synchronized, so holding the lock while
        // waiting would keep it from ever finishing.
        built.await()
        return synchronized(this) { backupData }
    }

    /** Drops a file read for a restore; a built backup stays. */
    fun clearBuffer() {
        restoreBuffer = null
    }

    /** [status, tags of the sections the file holds...]. */
    fun parseBackup(text: String): MutableList<Any> {
        val backup = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // Text that is not a JSON object yields a list holding only the status.
            return mutableListOf("NOT VALID FILE")
        }
        val result = mutableListOf<Any>()
        try {
            val version = backup.opt("version")
            result.add(
                when {
                    version == null -> "NOT VALID FILE"
                    // A value that is not an integer, such as a string, gives NOT VALID VERSION.
                    version !is Int || version < 1 -> "NOT VALID VERSION"
                    version > VERSION -> "HIGHER VERSION"
                    else -> "SUCCESS"
                }
            )
            if (result[0] == "SUCCESS") {
                // Tags come out in the sections map's insertion order, whatever their order in the
                // file.
                for (tag in sections.keys) {
                    if (backup.has(tag)) {
                        // Throws when the tag's value is not an object; the catch then returns
                        // UNKNOWN ERROR before the buffer is kept.
                        backup.getJSONObject(tag)
                        result.add(tag)
                    }
                }
                restoreBuffer = backup
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return mutableListOf("UNKNOWN ERROR")
        }
        return result
    }

    /** Writes back each chosen section that the parsed file holds. */
    fun restoreItems(tags: List<String>): Boolean {
        val backup = restoreBuffer ?: return false
        restoredItems.clear()
        val db = AppDatabase.getDatabase()
        try {
            // Only the table writes are inside this transaction; committed preferences and written
            // files stay if a later step throws.
            db.beginTransaction()
            try {
                for (tag in tags) {
                    val section = sections[tag] ?: continue
                    val saved = backup.optJSONObject(tag) ?: continue
                    // Matching keys are removed first, so a key of the section that the file lacks
                    // ends up unset.
                    val editor = LauncherState.prefs.edit()
                    for (key in LauncherState.prefs.all.keys) {
                        if (section.prefs.matches(key)) editor.remove(key)
                    }
                    val prefs = saved.getJSONObject("prefs")
                    for (key in prefs.keys()) {
                        // Keys in the file outside the section's pattern are ignored.
                        if (!section.prefs.matches(key)) continue
                        // JSON numbers come back as Int, Long or Double; a Double such as 1.5 is
                        // saved with putFloat, and anything else as a string.
                        when (val value = prefs.get(key)) {
                            is Boolean -> editor.putBoolean(key, value)
                            is Int -> editor.putInt(key, value)
                            is Long -> editor.putLong(key, value)
                            is Number -> editor.putFloat(key, value.toFloat())
                            else -> editor.putString(key, value.toString())
                        }
                    }
                    editor.commit()
                    val tables = saved.getJSONObject("tables")
                    for (table in section.tables) {
                        // A table absent from the file is left as it is; a present one is replaced
                        // whole.
                        if (tables.has(table)) writeTable(table, tables.getJSONArray(table))
                    }
                    val files = saved.getJSONObject("files")
                    for (name in files.keys()) {
                        val bytes = Base64.decode(files.getString(name), Base64.NO_WRAP)
                        // The wallpaper entry counts only under the wallpaper tag; any other name
                        // is written only when the section lists it.
                        if (name == WALLPAPER_FILE && tag == WALLPAPER) {
                            WallpaperManager.getInstance(context)
                                .setBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                        } else if (name in section.files) {
                            File(context.filesDir, name).writeBytes(bytes)
                        }
                    }
                }
                // Marked successful only after every chosen tag, so one failure rolls back all
                // table writes.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return true
        } catch (e: Exception) {
            ErrorLogger.log(e)
            // Cleared so a failed restore leaves no partial list of widgets.
            restoredItems.clear()
            return false
        }
    }

    private fun readTable(table: String): org.json.JSONArray {
        val rows = org.json.JSONArray()
        AppDatabase.getDatabase().rawQuery("SELECT * FROM $table", null).use { cursor ->
            while (cursor.moveToNext()) {
                val row = JSONObject()
                for (i in 0 until cursor.columnCount) {
                    val name = cursor.getColumnName(i)
                    // NULL columns are skipped, so a restored row leaves them to the table's
                    // default.
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> row.put(name, cursor.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> row.put(name, cursor.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> row.put(name, cursor.getString(i))
                        // Wrapped in an object so writeTable can tell a BLOB from a string.
                        Cursor.FIELD_TYPE_BLOB -> row.put(name, JSONObject().put("blob", encode(cursor.getBlob(i))))
                    }
                }
                rows.put(row)
            }
        }
        return rows
    }

    /**
     * Replaces the table's rows. A home widget row is not written: its id is only valid where it
     * was bound, so it goes to restoredItems to be bound again.
     */
    private fun writeTable(table: String, rows: org.json.JSONArray) {
        val db = AppDatabase.getDatabase()
        // Every row is deleted before the saved rows go in.
        db.delete(table, null, null)
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val values = ContentValues()
            for (name in row.keys()) {
                // Int values are widened to Long; a nested object is always a BLOB.
                when (val value = row.get(name)) {
                    is JSONObject -> values.put(name, Base64.decode(value.getString("blob"), Base64.NO_WRAP))
                    is Int -> values.put(name, value.toLong())
                    is Long -> values.put(name, value)
                    is Double -> values.put(name, value)
                    else -> values.put(name, value.toString())
                }
            }
            val cname = values.getAsString("cname")
            // Widget rows are recognised by the cname prefix and are not inserted.
            if (table == "drag_drop_table" && cname != null && cname.startsWith(LauncherState.widgetProviderPrefix)) {
                restoredItems.add(widgetItem(values))
            } else {
                // A failing row throws, which makes restoreItems roll back the transaction and
                // return false.
                db.insertOrThrow(table, null, values)
            }
        }
    }

    /**
     * Missing columns give 0, and 1 for the spans; the row's id and widgetid are not copied, so
     * both stay 0.
     */
    private fun widgetItem(values: ContentValues) = ItemInfo().apply {
        pageId = values.getAsInteger("pageid") ?: 0
        x = values.getAsInteger("x") ?: 0
        y = values.getAsInteger("y") ?: 0
        spanX = values.getAsInteger("spanx") ?: 1
        spanY = values.getAsInteger("spany") ?: 1
        packageName = values.getAsString("pname")
        className = values.getAsString("cname")
        intentUri = values.getAsString("intent")
        customIcon = values.getAsByteArray("current_icon")
        defaultIcon = values.getAsByteArray("icon")
        title = values.getAsString("label")
    }

    /**
     * NO_WRAP keeps each value free of line breaks, so the file stays on one line, and decoding
     * uses the same flag.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    companion object {
        /** The format's version: a file of a higher one comes from a newer app. */
        const val VERSION = 1
        private const val WALLPAPER = "[WALLPAPER]->"
        private const val WALLPAPER_FILE = "wallpaper"

        /** The preferences (a pattern of keys), tables and files of each section. */
        private val sections = linkedMapOf(
            "[HOME]->" to Section(
                "HOME(COLUMNNO|ROWNO|TXT.*|IMG.*|PAGEINDICATOR|ANIM|LOCKED)|PAGEANIM|MAINHOMEPAGE" +
                    "|ADDNEWAPPSTOHOME|WIDGETPADDING",
                listOf("drag_drop_table", "drag_drop_folder_table", "page_table", "folder", "folderapps")
            ),
            "[DOCK-BK]->" to Section("DOCK.*"),
            "[HOME-GES-UI]->" to Section("HOMEGES.*|HOMEFULLGESTURE"),
            "[APP-DRAWER]->" to Section(
                "DRAWERCLR|APPSCOLR|BACKALPHAWALL|STATUSBARCLR|KEEPDRAWERBK|CUSTOMHDRAWER|REMEMBERPOSDRAWER" +
                    "|SWIPEDOWNTOCLOSEDRWER|FASTSCROLLVERTICAL|SHOWMENUBAR|COLUMNNO|ROWNO|TXT.*|IMGHEIGHT.*" +
                    "|CARDBKGRND.*|VIEWSTYLE|D?ICONCOLR",
                listOf("app_edit")
            ),
            "[HOME-GESTURE]->" to Section("GES.*|ADDED_GESTURES", files = listOf("geshome")),
            WALLPAPER to Section("OWNERIMG|GUESTIMG", files = listOf("ownerimg", "guestimg")),
            "[SWIPE]->" to Section(
                "(swipe|longclick|doubletap).*|DoubleLongSwipe|SWIPE(_ONE_FINGER|_TWO_FINGER)?",
                listOf("swipe")
            ),
            "[LOOK-FEEL]->" to Section(
                "THEME|D?ALERT.*|ICONPACK.*|UNREADBADGE.*|ANIMATION|SHOWSTATUS|BLACKSYSTEMDECOR.*" +
                    "|NAVHEADERTXTCLR|USERNAMECLR|OWNERNAME|GUESTNAME|ADAPTIVE|SHOULDSHOWDYNAMICICON"
            ),
            "[SECURITY]->" to Section(
                "USESAMEPASS|HIDEPATTERN|VIBRATEPATTERN|FINGER_LOCK|FOR_OWNER_ONLY|VALID_PASSWORD|PASSWORD.*|HIDED.*",
                listOf("password", "passwordhide", "passwordpattern", "forgot", "forgotans", "augutils", "hide")
            ),
            "[LOCKER]->" to Section("DEF_LOCKERBKCLR", listOf("lockedapps", "locked", "theme")),
            "[FOLDER]->" to Section("FOLDER.*")
        )
    }
}
