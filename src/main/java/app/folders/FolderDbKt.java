package app.folders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dock.AppActions;

import g.app.gl.launcher.AppDetail;
import g.app.gl.al.activity.HomeActivity;

import app.upgrade.AppDatabase;
import app.upgrade.CursorUtils;

public abstract class FolderDbKt {
    /**
     * Deletes every row for this app in folder i2 and then inserts one, so the app ends up with
     * exactly one row. An i3 of -1 appends it after the folder's highest position.
     */
    public static final void replaceFolderApp(int i2, String pname, String cname, int i3) {
        AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", new Object[]{Integer.valueOf(i2), pname, cname});
        if (i3 == -1) {
            // This runs after the delete, so if the app held the highest position, that position
            // is freed and reused.
            i3 = nextPosition(i2);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(i2));
        contentValues.put("pname", pname);
        contentValues.put("cname", cname);
        contentValues.put("position", Integer.valueOf(i3));
        SQLiteDatabase database = AppDatabase.INSTANCE.getDatabase();
        database.insert("folderapps", null, contentValues);
    }

    // Default-argument bridge: when bit 8 of the mask is set, no position was passed.
    public static void replaceFolderApp$default(int i2, String pname, String cname, int i3, int mask, Object marker) {
        replaceFolderApp(i2, pname, cname, (mask & 8) != 0 ? -1 : i3);
    }

    /**
     * Returns one past the folder's highest position, or 0 for an empty folder. For example,
     * positions 0, 1 and 4 give 5.
     */
    private static final int nextPosition(int i2) {
        int i3;
        Cursor rawQuery = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT position FROM folderapps WHERE id=" + i2 + " ORDER BY position DESC LIMIT 1", null);
        if (CursorUtils.isValid(rawQuery) && rawQuery.moveToNext()) {
            i3 = rawQuery.getInt(0);
        } else {
            i3 = -1;
        }
        rawQuery.close();
        return i3 + 1;
    }

    /**
     * Hidden apps are removed rather than updated. The update only changes an existing row and
     * never inserts one, so an app with no row stays absent.
     */
    public static final void saveAppPosition(AppDetail appDetail) {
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
        database.update("folderapps", contentValues, "id=? AND pname=? AND cname=?", strArr);
    }
}
