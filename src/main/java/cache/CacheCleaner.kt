/*
 * Stores per-app overrides in app_edit, one row per (pname, cname). read pulls one column from the
 * first matching row. write updates that row or inserts a new one. Icons are kept as PNG bytes
 * through ThemeHelper.
 */
package cache

import android.content.ContentValues
import android.graphics.drawable.Drawable
import app.upgrade.AppDatabase
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ThemeHelper

/**
 * Each app's custom icon and label, keyed by (package, class), in table app_edit. A null icon or
 * label clears that part.
 */
object CacheCleaner {
    /**
     * use closes the cursor on every path; a missing row or an SQL NULL both give null without
     * calling read.
     */
    private fun read(column: String, p: String, c: String, read: (android.database.Cursor) -> Any?): Any? {
        AppDatabase.getDatabase().rawQuery(
            "SELECT $column FROM app_edit WHERE pname=? AND cname=?", arrayOf(p, c)
        ).use { cursor -> return if (cursor.moveToFirst() && !cursor.isNull(0)) read(cursor) else null }
    }

    private fun write(p: String, c: String, values: ContentValues) {
        val db = AppDatabase.getDatabase()
        // update returns the number of rows changed. When it is 0 the keys are added and a row is
        // inserted, and the column not being set stays null.
        if (db.update("app_edit", values, "pname=? AND cname=?", arrayOf(p, c)) == 0) {
            values.put("pname", p)
            values.put("cname", c)
            db.insert("app_edit", null, values)
        }
    }

    fun loadIcon(p: String, c: String): Drawable? =
        ThemeHelper.bytesToDrawable(LauncherState.repository.context, read("icon", p, c) { it.getBlob(0) } as ByteArray?)

    /**
     * A missing row or a NULL position reads as 0.
     */
    fun loadPosition(p: String, c: String): Int = read("position", p, c) { it.getInt(0) } as Int? ?: 0

    fun getLabel(p: String, c: String): String? = read("label", p, c) { it.getString(0) } as String?

    fun setLabel(p: String, c: String, label: String?) = storeText(c, p, label)

    /**
     * The class goes in as key and the package as pkg, and storeBlob passes them back to write as
     * (pkg, key), so the row is keyed (package, class).
     */
    fun setIcon(p: String, c: String, icon: Drawable?) = storeBlob(c, p, ThemeHelper.drawableToPng(icon))

    /** The raw forms: key is the class (an old drawer_edit_table uri), pkg the package. */
    fun storeBlob(key: String, pkg: String, icon: ByteArray?) =
        write(pkg, key, ContentValues().apply { put("icon", icon) })

    fun storeText(key: String, pkg: String, label: String?) =
        write(pkg, key, ContentValues().apply { put("label", label) })
}
