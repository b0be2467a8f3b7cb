package app.upgrade

import android.database.Cursor

object CursorUtils {
    /** Null or without rows. */
    @JvmStatic
    fun isEmpty(cursor: Cursor?): Boolean = cursor == null || cursor.count == 0

    /** Not null and with at least one row. */
    @JvmStatic
    fun hasRows(cursor: Cursor?): Boolean = !isEmpty(cursor)

    @JvmStatic
    fun isValid(cursor: Cursor?): Boolean = hasRows(cursor)
}
