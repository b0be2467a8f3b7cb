/*
 * Builds and caches folder icons keyed by folder id in LauncherState's dock apps list. getEntry
 * answers from that list, then from an icon returned by CacheCleaner.loadIcon for the id and
 * folder package, and otherwise calls loadFolderEntry. That method reads the folder's apps in
 * position order, looks each up through HomeActivity or recurses through getEntry for nested
 * folders, and composes the icons with buildMosaic. A folder that yields no icons after a
 * successful read is deleted from folderapps and folder and loses its badge; a failed read deletes
 * nothing. Loaded and composed icons are cached, while null-icon and default-icon results are not.
 */
package g.app.gl.launcher;

import app.upgrade.AppDatabase;
import app.upgrade.CursorUtils;
import app.upgrade.DrawableLoader;
import cache.CacheCleaner;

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
import java.util.Objects;

public final class FolderIconCache {
    public final void removeFromList(String id) {
        String str2 = id;
        // Ids containing a dot are package names, not folder ids
        if (str2.contains(".")) {
            return;
        }
        LauncherState launcherState = LauncherState.INSTANCE;
        // There is nothing to remove while the dock apps list has not been created.
        if (launcherState.getDockApps() == null) {
            return;
        }
        LauncherState.AppItem appItem = null;
        List<LauncherState.AppItem> dockApps = launcherState.getDockApps();
        // Only the first entry whose label equals the id is removed.
        Iterator<LauncherState.AppItem> it = dockApps.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LauncherState.AppItem next = it.next();
            if (Objects.equals(next.getLabel(), str2)) {
                appItem = next;
                break;
            }
        }
        LauncherState.AppItem appItem2 = appItem;
        if (appItem2 != null) {
            List<LauncherState.AppItem> dockApps2 = LauncherState.INSTANCE.getDockApps();
            dockApps2.remove(appItem2);
        }
    }

    public final AppItem getEntry(String str, Context context) {
        if (str == null) {
            // A null id returns null, so callers, including the nested lookup below, must check
            // for it.
            return null;
        }
        String str2 = str;
        LauncherState launcherState = LauncherState.INSTANCE;
        if (launcherState.getWallpaper() == null) {
            // A ContextInitializer is constructed while no wallpaper is loaded; buildMosaic later
            // reads the wallpaper's size directly.
            new ContextInitializer(context);
        }
        List<LauncherState.AppItem> dockApps = launcherState.getDockApps();
        Iterator<LauncherState.AppItem> it = dockApps.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LauncherState.AppItem next = it.next();
            if (Objects.equals(next.getLabel(), str2)) {
                return next;
            }
        }
        try {
            // A non-null icon from CacheCleaner for this id and the folder package is wrapped,
            // cached with unread false and returned without reading the folder's rows.
            Drawable loadIcon = CacheCleaner.INSTANCE.loadIcon(str2, launcherState.getFolderPackage());
            if (loadIcon != null) {
                LauncherState.AppItem appItem = new LauncherState.AppItem();
                appItem.setLabel(str2);
                appItem.setSelected(false);
                appItem.setIcon(loadIcon);
                List<LauncherState.AppItem> dockApps2 = LauncherState.INSTANCE.getDockApps();
                dockApps2.add(appItem);
                return appItem;
            }
        } catch (Exception e) {
            // Errors are logged, and the folder is then rebuilt from its rows.
            ErrorLogger.INSTANCE.log(e);
        }
        return loadFolderEntry(str2, context);
    }

    private final AppItem loadFolderEntry(String str, Context context) {
        List arrayList = new ArrayList();
        boolean unread = false;
        boolean readFailed = false;
        try {
            // Columns 1 and 2 of SELECT * are read as pname and cname, so this depends on the
            // folderapps column order.
            Cursor rawQuery = AppDatabase.INSTANCE.getFolderDatabase().rawQuery("SELECT * FROM folderapps WHERE id=? ORDER BY position ASC", new String[]{str});
            // For an empty folder, its appearances inside other folders and its folder record are
            // deleted and its badge dismissed. An uncached null-icon entry is returned.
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
                // At most getMinColumns() icons are gathered; rows after that in position order
                // are not read.
                if (arrayList.size() == LauncherState.INSTANCE.getMinColumns()) {
                    break;
                }
                AppDetail appDetail = new AppDetail();
                appDetail.setPackageName(rawQuery.getString(1));
                appDetail.setClassName(rawQuery.getString(2));
                if (Objects.equals(appDetail.getClassName(), LauncherState.INSTANCE.getFolderPackage())) {
                    // A nested folder referring to itself is skipped to avoid endless recursion; a
                    // nested folder that returns null or a null icon adds nothing.
                    if (!Objects.equals(appDetail.getPackageName(), str)) {
                        AppItem entry = getEntry(appDetail.getPackageName(), context);
                        if (!(entry == null || entry.getIcon() == null)) {
                            Drawable icon = entry.getIcon();
                            arrayList.add(icon);
                            if (entry.isSelected()) {
                                unread = true;
                            }
                        }
                    }
                } else {
                    try {
                        // Each app is looked up through HomeActivity. An app that is not found
                        // still contributes the wrapper drawable, and an app's unread state sets
                        // the folder's flag.
                        AppDetail copyAppDetail = HomeActivity.Companion.copyAppDetail(appDetail.getPackageName(), appDetail.getClassName());
                        Drawable load;
                        if (copyAppDetail != null) {
                            if (copyAppDetail.isUnread()) {
                                unread = true;
                            }
                            Drawable iconDrawable = copyAppDetail.getIcon();
                            load = DrawableUtils.copyDrawable(iconDrawable);
                        } else {
                            load = DrawableUtils.copyDrawable(new DrawableLoader(context).load(R.drawable.adaptive_icon_drawable_wrapper));
                        }
                        arrayList.add(load);
                    } catch (Exception e2) {
                        // A failure for one app deletes every folderapps row with that package, in
                        // all folders, and the loop goes on to the next row.
                        ErrorLogger.INSTANCE.log(e2);
                        AppDatabase.INSTANCE.getFolderDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{appDetail.getPackageName()});
                    }
                }
            }
            rawQuery.close();
        } catch (Exception e3) {
            // Errors outside the per-app handler are logged and mark the read as failed; icons
            // gathered before the error are still used.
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
            appItem2.setSelected(unread);
            return appItem2;
        }
        try {
            appItem2 = new AppItem();
            // Only a composed mosaic is cached, with selected carrying the unread result.
            appItem2.setIcon(new BitmapDrawable(context.getResources(), buildMosaic(arrayList)));
            appItem2.setLabel(str);
            appItem2.setSelected(unread);
            List<LauncherState.AppItem> dockApps = LauncherState.INSTANCE.getDockApps();
            dockApps.add(appItem2);
            return appItem2;
        } catch (Exception e32) {
            // If composing fails, the default folder icon is returned uncached.
            AppItem appItem3 = new AppItem();
            appItem3.setIcon(DrawableLoader.Companion.loadDefault(context, R.drawable.default_folder_icon_24dp));
            appItem3.setLabel(str);
            appItem3.setSelected(unread);
            return appItem3;
        }
    }

    // Draws the icons in a two-column grid on a scaled copy of the base bitmap
    public final Bitmap buildMosaic(List<? extends Drawable> list) {
        // Tiles are half the wallpaper's size in two columns, on a canvas of two and a half tiles
        // plus 5 pixels each way. For a 300 by 200 wallpaper, that is 150 by 100 tiles on a 380 by
        // 255 canvas.
        LauncherState launcherState = LauncherState.INSTANCE;
        Bitmap wallpaper = launcherState.getWallpaper();
        int width = wallpaper.getWidth() / 2;
        Bitmap wallpaper2 = LauncherState.INSTANCE.getWallpaper();
        int height = wallpaper2.getHeight() / 2;
        Bitmap mosaic;
        try {
            Bitmap source = launcherState.getWallpaper();
            mosaic = Bitmap.createScaledBitmap(source, (width * 2) + 5 + (width / 2), (height * 2) + 5 + (height / 2), false);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError, the unscaled wallpaper is returned with no icons drawn.
            return LauncherState.INSTANCE.getWallpaper();
        }
        Canvas canvas = new Canvas(mosaic);
        // Rows are n/2 rounded up, so 4 icons fill 2 rows and 5 icons need 3.
        int size = list.size() / 2;
        if (list.size() % 2 != 0) {
            size++;
        }
        int index = 0;
        for (int row = 0; row < size; row++) {
            int column = 0;
            while (column < 2) {
                if ((list.size() - 1) < index) {
                    break;
                }
                float x;
                float y;
                Drawable mutate = ((Drawable) list.get(index)).mutate();
                index++;
                int intrinsicHeight = mutate.getIntrinsicHeight();
                int intrinsicWidth = mutate.getIntrinsicWidth();
                if (column == 0) {
                    if (row != 0) {
                        // Column 0 starts at width/getMinColumns(), and column 1 starts one tile
                        // plus 5 pixels further right; each row moves down one tile plus 5 pixels.
                        x = width / LauncherState.INSTANCE.getMinColumns();
                        y = ((float) ((height * row) + (height / LauncherState.INSTANCE.getMinColumns()))) + ((float) (5 * row));
                    } else {
                        x = width / LauncherState.INSTANCE.getMinColumns();
                        y = height / LauncherState.INSTANCE.getMinColumns();
                    }
                } else if (row != 0) {
                    x = ((float) (width * column)) + (((float) (width / LauncherState.INSTANCE.getMinColumns())) + ((float) (column * 5)));
                    y = ((float) ((height * row) + (height / LauncherState.INSTANCE.getMinColumns()))) + ((float) (5 * row));
                } else {
                    x = ((float) (width * column)) + (((float) (width / LauncherState.INSTANCE.getMinColumns())) + ((float) (column * 5)));
                    y = height / LauncherState.INSTANCE.getMinColumns();
                }
                canvas.translate(x, y);
                mutate.setBounds(0, 0, width, height);
                mutate.draw(canvas);
                // Bounds are set back to intrinsic size after drawing, since a nested folder's
                // cached icon object may be in the list.
                mutate.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                canvas.translate(-x, -y);
                column++;
            }
        }
        canvas.save();
        return mosaic;
    }
}
