/*
 * Keeps the folderapps table, where each row places one app, named by package and class, at a
 * numbered position inside a folder id. replaceFolderApp clears the app's rows and inserts a fresh
 * one, asking nextPosition for an append slot when given -1. saveAppPosition rewrites the stored
 * position of an existing row from the app's slot, or hands a hidden app to AppActions instead.
 */
package app.folders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dock.AppActions;

import g.app.gl.launcher.AppDetail;
import g.app.gl.al.activity.HomeActivity;

import app.upgrade.AppDatabase;
import app.upgrade.CursorUtils;

public abstract class FolderDb {
    /**
     * Deletes every row for this app in the folder and then inserts one, so the app ends up with
     * exactly one row. A position of -1 appends it after the folder's highest position.
     */
    public static final void replaceFolderApp(int folderId, String pname, String cname, int position) {
        AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", new Object[]{Integer.valueOf(folderId), pname, cname});
        // The lookup runs after the delete, so the app's own old row never counts: if it held the
        // highest position 4, the rest top out at 3 and it goes back in at 4.
        if (position == -1) {
            position = nextPosition(folderId);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(folderId));
        contentValues.put("pname", pname);
        contentValues.put("cname", cname);
        contentValues.put("position", Integer.valueOf(position));
        SQLiteDatabase database = AppDatabase.INSTANCE.getDatabase();
        database.insert("folderapps", null, contentValues);
    }

    /**
     * Reads only the highest position in the folder and adds one, so positions 0, 1, 2 give 3 and
     * an empty folder gives -1 + 1 = 0.
     */
    private static final int nextPosition(int folderId) {
        int lastPosition;
        Cursor rawQuery = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT position FROM folderapps WHERE id=" + folderId + " ORDER BY position DESC LIMIT 1", null);
        if (CursorUtils.isValid(rawQuery) && rawQuery.moveToNext()) {
            lastPosition = rawQuery.getInt(0);
        } else {
            lastPosition = -1;
        }
        rawQuery.close();
        return lastPosition + 1;
    }

    public static final void saveAppPosition(AppDetail appDetail) {
        // An app on the hidden list gets no position write and is removed through AppActions.
        if (HomeActivity.Companion.isInHiddenList(String.valueOf(appDetail.getId()))) {
            AppActions.INSTANCE.remove(appDetail);
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("position", Integer.valueOf(appDetail.getSlot()));
        SQLiteDatabase database = AppDatabase.INSTANCE.getDatabase();
        String valueOf = String.valueOf(appDetail.getId());
        String[] strArr = new String[3];
        strArr[0] = valueOf;
        String packageName = appDetail.getPackageName();
        strArr[1] = packageName;
        String className = appDetail.getClassName();
        strArr[2] = className;
        // The id is matched in its string form together with package and class; if no row matches,
        // nothing changes and no row is added.
        database.update("folderapps", contentValues, "id=? AND pname=? AND cname=?", strArr);
    }
}
