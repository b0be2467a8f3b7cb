/*
 * Keeps one SQLiteOpenHelper for the whole process. init builds it once over "launcher.db", and
 * the first time the file is created every table in the array is made. Every getter and property
 * goes through getDatabase, so all callers share one writable handle, and calling any of them
 * before init throws. clear closes the helper and drops it, so the next init builds a new one. The
 * close methods do nothing, which keeps the shared handle open for the other callers.
 */
package app.upgrade

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The launcher's one SQLite database. Every table the code names lives here; the callers' many
 * getters all return the same handle. Columns are in the order the code reads them by index.
 */
object AppDatabase {
    /**
     * This stays null until init and again after clear; getDatabase's !! throws a
     * NullPointerException while it is null.
     */
    private var helper: SQLiteOpenHelper? = null

    /**
     * Each entry is "name(columns)", and onCreate prefixes it with CREATE TABLE IF NOT EXISTS;
     * callers read by column index, so the column order must be kept.
     */
    private val tables = arrayOf(
        "drag_drop_table(id INTEGER PRIMARY KEY AUTOINCREMENT, pageid INTEGER, x INTEGER, y INTEGER, " +
            "spanx INTEGER DEFAULT 1, spany INTEGER DEFAULT 1, pname TEXT, cname TEXT, intent TEXT, " +
            "current_icon BLOB, icon BLOB, label TEXT, widgetid INTEGER DEFAULT 0)",
        "drag_drop_folder_table(id INTEGER)",
        "page_table(id INTEGER)",
        "folder(id INTEGER, name TEXT)",
        "folderapps(id INTEGER, pname TEXT, cname TEXT, position INTEGER DEFAULT 0)",
        "swipe(type TEXT, pname TEXT, cname TEXT)",
        "hide(name TEXT, cla TEXT)",
        "lockedapps(name TEXT)",
        "locked(no INTEGER)",
        "owner(no INTEGER)",
        "password(type INTEGER, pass TEXT)",
        "passwordhide(type INTEGER, pass TEXT)",
        "passwordpattern(hidep INTEGER, vibra INTEGER)",
        "forgot(question INTEGER, custom TEXT)",
        "forgotans(answer TEXT)",
        "augutils(name TEXT, value TEXT)",
        "theme(id INTEGER, style INTEGER, margin INTEGER)",
        "app_edit(pname TEXT, cname TEXT, icon BLOB, label TEXT, position INTEGER DEFAULT 0)"
    )

    fun init(context: Context) {
        // A second call is ignored, even with a different context, until clear resets the helper.
        if (helper != null) return
        // The application context is passed so the long-lived helper holds no activity.
        helper = object : SQLiteOpenHelper(context.applicationContext, "launcher.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // This runs only when the file is first created. The version stays 1 and onUpgrade
                // is empty, so a table added to the array reaches only new databases.
                for (t in tables) db.execSQL("CREATE TABLE IF NOT EXISTS $t")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
    }

    fun clear() {
        helper?.close()
        helper = null
    }

    /**
     * SQLiteOpenHelper hands back the same open instance on each call, so every getter below
     * shares one connection.
     */
    fun getDatabase(): SQLiteDatabase = helper!!.writableDatabase
    fun getMainDb() = getDatabase()
    fun getSwipeDb() = getDatabase()
    fun getSecurityDb() = getDatabase()
    fun getFolderDb() = getDatabase()
    fun getOwnerDb() = getDatabase()
    fun getHideDatabase() = getDatabase()
    fun getLockedAppsDatabase() = getDatabase()
    fun getDragDropDatabase() = getDatabase()
    fun getFolderDatabase() = getDatabase()
    fun getSwipeDatabase() = getDatabase()
    fun getPasswordDb() = getDatabase()
    fun getForgotDb() = getDatabase()
    fun getPasswordDatabase() = getDatabase()
    val writableDatabase: SQLiteDatabase get() = getDatabase()
    val passwordDatabase: SQLiteDatabase @JvmName("passwordDatabase") get() = getDatabase()

    // The password screens open and close "their" databases; they share this one, which stays
    // open for the rest of the launcher.
    fun setupDatabase(context: Context) = init(context)
    fun initPasswords(context: Context) = init(context)
    /**
     * These are kept as no-ops, so callers that close "their" database leave the shared handle
     * open.
     */
    fun migrateDatabase(context: Context) {}
    fun closePasswordDb() {}
    fun closeForgotDb() {}
    fun close() {}
    fun closePasswords() {}
}
