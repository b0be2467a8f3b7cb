package g.app.gl.launcher;

import app.upgrade.AppDatabase;
import app.upgrade.CursorUtils;
import app.upgrade.DrawableLoader;
import cache.CacheCleaner;
import kotlin.jvm.internal.Intrinsics;

import g.app.gl.launcher.LauncherState.AppItem;
import g.app.gl.al.activity.HomeActivity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds folder icons keyed by folder id and keeps them in LauncherState's dock apps list. Each
 * icon is a mosaic of up to getMinColumns() member icons drawn on a scaled copy of the wallpaper
 * bitmap.
 */
public final class FolderIconCache {
    /**
     * Drops the first cached entry whose label equals id, so the next getEntry call rebuilds that
     * icon.
     */
    public final void removeFromList(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        String str2 = id;
        // Ids containing a dot are package names, not folder ids
        if (str2.contains(".")) {
            return;
        }
        LauncherState launcherState = LauncherState.INSTANCE;
        // A null list means nothing has been cached yet, so there is nothing to remove.
        if (launcherState.getDockApps() == null) {
            return;
        }
        LauncherState.AppItem appItem = null;
        List<LauncherState.AppItem> dockApps = launcherState.getDockApps();
        Intrinsics.checkNotNull(dockApps);
        Iterator<LauncherState.AppItem> it = dockApps.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LauncherState.AppItem next = it.next();
            if (Intrinsics.areEqual(next.getLabel(), str2)) {
                appItem = next;
                break;
            }
        }
        LauncherState.AppItem appItem2 = appItem;
        if (appItem2 != null) {
            List<LauncherState.AppItem> dockApps2 = LauncherState.INSTANCE.getDockApps();
            Intrinsics.checkNotNull(dockApps2);
            dockApps2.remove(appItem2);
        }
    }

    /**
     * Lookup order is the cached list, then an icon from CacheCleaner, then a build from the
     * folder database. Returns null only for a null id.
     */
    public final AppItem getEntry(String str, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (str == null) {
            return null;
        }
        String str2 = str;
        LauncherState launcherState = LauncherState.INSTANCE;
        // ContextInitializer is constructed only for its side effects when no wallpaper is loaded
        // yet; buildMosaic below needs the wallpaper.
        if (launcherState.getWallpaper() == null) {
            new ContextInitializer(context);
        }
        List<LauncherState.AppItem> dockApps = launcherState.getDockApps();
        Intrinsics.checkNotNull(dockApps);
        Iterator<LauncherState.AppItem> it = dockApps.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LauncherState.AppItem next = it.next();
            if (Intrinsics.areEqual(next.getLabel(), str2)) {
                return next;
            }
        }
        // A failed icon load is logged and falls through to building the icon from the database.
        try {
            Drawable loadIcon = CacheCleaner.INSTANCE.loadIcon(str2, launcherState.getFolderPackage());
            if (loadIcon != null) {
                LauncherState.AppItem appItem = new LauncherState.AppItem();
                appItem.setLabel(str2);
                appItem.setSelected(false);
                appItem.setIcon(loadIcon);
                List<LauncherState.AppItem> dockApps2 = LauncherState.INSTANCE.getDockApps();
                Intrinsics.checkNotNull(dockApps2);
                dockApps2.add(appItem);
                return appItem;
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
        return loadFolderEntry(str2, context);
    }

    /**
     * Reads this folder's folderapps rows in position order. Rows whose cname is the folder
     * package are nested folders and are resolved through getEntry.
     */
    private final AppItem loadFolderEntry(String str, Context context) {
        List arrayList = new ArrayList();
        boolean z = false;
        boolean readFailed = false;
        try {
            Cursor rawQuery = AppDatabase.INSTANCE.getFolderDatabase().rawQuery("SELECT * FROM folderapps WHERE id=? ORDER BY position ASC", new String[]{str});
            Intrinsics.checkNotNull(rawQuery);
            // For an empty folder, its rows as a member of other folders and its folder record are
            // deleted and the badge is cleared. The null-icon result is not cached.
            if (CursorUtils.isEmpty(rawQuery)) {
                rawQuery.close();
                AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{str});
                AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folder WHERE id=?", new Object[]{str});
                UnreadCountStore.INSTANCE.dismissBadge(str);
                AppItem appItem = new AppItem();
                appItem.setIcon(null);
                appItem.setLabel(str);
                appItem.setSelected(false);
                return appItem;
            }
            while (rawQuery.moveToNext()) {
                // Stops once getMinColumns() icons are collected; with 4, only the first four
                // positions are drawn.
                if (arrayList.size() == LauncherState.INSTANCE.getMinColumns()) {
                    break;
                }
                AppDetail appDetail = new AppDetail();
                appDetail.setPackageName(rawQuery.getString(1));
                appDetail.setClassName(rawQuery.getString(2));
                if (Intrinsics.areEqual(appDetail.getClassName(), LauncherState.INSTANCE.getFolderPackage())) {
                    // A folder that lists itself is skipped; otherwise getEntry would recurse
                    // forever.
                    if (!Intrinsics.areEqual(appDetail.getPackageName(), str)) {
                        AppItem entry = getEntry(appDetail.getPackageName(), context);
                        if (!(entry == null || entry.getIcon() == null)) {
                            Drawable icon = entry.getIcon();
                            Intrinsics.checkNotNull(icon);
                            arrayList.add(icon);
                            // An unread nested folder marks this folder as unread too.
                            if (entry.isSelected()) {
                                z = true;
                            }
                        }
                    }
                } else {
                    try {
                        AppDetail copyAppDetail = HomeActivity.Companion.copyAppDetail(appDetail.getPackageName(), appDetail.getClassName());
                        Drawable load;
                        if (copyAppDetail != null) {
                            if (copyAppDetail.isUnread()) {
                                z = true;
                            }
                            Drawable iconDrawable = copyAppDetail.getIcon();
                            Intrinsics.checkNotNull(iconDrawable);
                            load = DrawableUtilsKt.copyDrawable(iconDrawable);
                        } else {
                            // Apps without details still take a slot, using the placeholder icon.
                            load = DrawableUtilsKt.copyDrawable(new DrawableLoader(context).load(R.drawable.adaptive_icon_drawable_wrapper));
                        }
                        arrayList.add(load);
                    } catch (Exception e2) {
                        // The failing member is removed from every folder, because the delete
                        // matches on pname only.
                        ErrorLogger.INSTANCE.log(e2);
                        AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{appDetail.getPackageName()});
                    }
                }
            }
            rawQuery.close();
        } catch (Exception e3) {
            ErrorLogger.INSTANCE.log(e3);
            readFailed = true;
        }
        AppItem appItem2;
        // With no usable icon, the folder's rows, its appearances inside other folders and its
        // record are all removed, unless the read failed: then nothing is deleted.
        if (arrayList.isEmpty()) {
            if (!readFailed) {
                AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE id=?", new Object[]{str});
                AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{str});
                AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folder WHERE id=?", new Object[]{str});
                UnreadCountStore.INSTANCE.dismissBadge(str);
            }
            appItem2 = new AppItem();
            appItem2.setIcon(null);
            appItem2.setLabel(str);
            appItem2.setSelected(z);
            return appItem2;
        }
        try {
            appItem2 = new AppItem();
            // Only a successfully built mosaic is cached in the dock list.
            appItem2.setIcon(new BitmapDrawable(context.getResources(), buildMosaic(arrayList)));
            appItem2.setLabel(str);
            appItem2.setSelected(z);
            List<LauncherState.AppItem> dockApps = LauncherState.INSTANCE.getDockApps();
            Intrinsics.checkNotNull(dockApps);
            dockApps.add(appItem2);
            return appItem2;
        } catch (Exception e32) {
            // The default icon is not cached, so the next getEntry call tries the build again.
            AppItem appItem3 = new AppItem();
            appItem3.setIcon(DrawableLoader.Companion.loadDefault(context, R.drawable.default_folder_icon_24dp));
            appItem3.setLabel(str);
            appItem3.setSelected(z);
            return appItem3;
        }
    }

    // Draws the icons in a two-column grid on a scaled copy of the base bitmap
    public final Bitmap buildMosaic(List<? extends Drawable> list) {
        LauncherState launcherState = LauncherState.INSTANCE;
        Bitmap wallpaper = launcherState.getWallpaper();
        Intrinsics.checkNotNull(wallpaper);
        // width and height are the size of one cell: half the wallpaper.
        int width = wallpaper.getWidth() / 2;
        Bitmap wallpaper2 = LauncherState.INSTANCE.getWallpaper();
        Intrinsics.checkNotNull(wallpaper2);
        int height = wallpaper2.getHeight() / 2;
        Bitmap wallpaper3;
        try {
            Bitmap source = launcherState.getWallpaper();
            Intrinsics.checkNotNull(source);
            // The canvas is 2.5 cells plus a 5 px gap on each side. For a 200x200 wallpaper, the
            // cell is 100 and the canvas is 100*2+5+50 = 255 px square.
            wallpaper3 = Bitmap.createScaledBitmap(source, (width * 2) + 5 + (width / 2), (height * 2) + 5 + (height / 2), false);
            Intrinsics.checkNotNullExpressionValue(wallpaper3, "createScaledBitmap(...)");
        } catch (OutOfMemoryError e) {
            // On OOM, the unscaled shared wallpaper is returned with no icons drawn.
            wallpaper3 = LauncherState.INSTANCE.getWallpaper();
            Intrinsics.checkNotNull(wallpaper3);
            return wallpaper3;
        }
        Canvas canvas = new Canvas(wallpaper3);
        Intrinsics.checkNotNull(list);
        // Rows = ceil(n / 2); for example, 3 icons give 2 rows.
        int size = list.size() / 2;
        if (list.size() % 2 != 0) {
            size++;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < size; i3++) {
            int i4 = 0;
            while (i4 < 2) {
                // Ends the last row early when the count is odd.
                if ((list.size() - 1) < i2) {
                    break;
                }
                float minColumns;
                float f;
                float f2;
                Drawable mutate = ((Drawable) list.get(i2)).mutate();
                Intrinsics.checkNotNullExpressionValue(mutate, "mutate(...)");
                i2++;
                int intrinsicHeight = mutate.getIntrinsicHeight();
                int intrinsicWidth = mutate.getIntrinsicWidth();
                // Cell origin is x = width*col + width/minColumns + 5*col, and y is the same with
                // height and row. For a cell of 100 and minColumns 4, cell (1,1) starts at
                // (130,130).
                if (i4 == 0) {
                    if (i3 != 0) {
                        minColumns = width / LauncherState.INSTANCE.getMinColumns();
                        f2 = ((float) ((height * i3) + (height / LauncherState.INSTANCE.getMinColumns()))) + ((float) (5 * i3));
                        f = minColumns;
                    } else {
                        minColumns = width / LauncherState.INSTANCE.getMinColumns();
                        f2 = height / LauncherState.INSTANCE.getMinColumns();
                        f = minColumns;
                    }
                } else if (i3 != 0) {
                    minColumns = ((float) (width * i4)) + (((float) (width / LauncherState.INSTANCE.getMinColumns())) + ((float) (i4 * 5)));
                    f2 = ((float) ((height * i3) + (height / LauncherState.INSTANCE.getMinColumns()))) + ((float) (5 * i3));
                    f = minColumns;
                } else {
                    minColumns = ((float) (width * i4)) + (((float) (width / LauncherState.INSTANCE.getMinColumns())) + ((float) (i4 * 5)));
                    f2 = height / LauncherState.INSTANCE.getMinColumns();
                    f = minColumns;
                }
                canvas.translate(f, f2);
                // Each icon is stretched to one cell. Its intrinsic bounds are restored afterwards
                // because the drawable belongs to a cached entry or a caller.
                mutate.setBounds(0, 0, width, height);
                mutate.draw(canvas);
                mutate.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                // Undoes the translation so the next cell is placed from the canvas origin.
                canvas.translate(-f, -f2);
                i4++;
            }
        }
        canvas.save();
        return wallpaper3;
    }
}
