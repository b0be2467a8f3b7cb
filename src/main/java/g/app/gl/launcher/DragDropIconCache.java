/*
 * Builds and caches the icons for drag-and-drop pages, keyed by page id, in LauncherState's dock
 * pages list. getEntry answers from that list first, then from an icon blob stored for the page id
 * in drag_drop_table, and otherwise calls loadDragDropEntry. That method reads the page's rows,
 * decodes or looks up one icon per row (recursing through getEntry for nested pages) and composes
 * the icons with buildMosaic. Rows whose icons cannot be decoded are deleted, and a page that
 * yields no icons after a successful read is removed from both tables and loses its badge. Entries
 * built from data are cached; default-icon and null-icon results are not, so they are rebuilt on
 * the next call.
 */
package g.app.gl.launcher;

import app.upgrade.AppDatabase;
import app.upgrade.CursorUtils;
import app.upgrade.DrawableLoader;

import g.app.gl.launcher.LauncherState.AppItem;
import g.app.gl.al.activity.HomeActivity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class DragDropIconCache {
    public final void removeFromList(String id) {
        // Ids containing a dot are package names, not page ids
        if (id.contains(".")) {
            return;
        }
        AppItem appItem;
        // Only the first entry whose label equals id is removed; the loop leaves appItem null when
        // none matches.
        Iterator<AppItem> it = LauncherState.INSTANCE.getDockPages().iterator();
        while (true) {
            if (!it.hasNext()) {
                appItem = null;
                break;
            }
            appItem = it.next();
            if (Objects.equals(appItem.getLabel(), id)) {
                break;
            }
        }
        AppItem appItem2 = appItem;
        if (appItem2 != null) {
            LauncherState.INSTANCE.getDockPages().remove(appItem2);
        }
    }

    /**
     * Never returns null; a null id gets the default folder icon. rebuild forces a rebuild by
     * dropping the cached entry and skipping the list lookup. useFallback selects
     * copyAppDetailFallback for app rows.
     */
    public final AppItem getEntry(String str, Context context, boolean useFallback, boolean rebuild) {
        if (str == null) {
            // A null id gets the default folder icon with the unread flag false, and nothing is
            // cached.
            return fallbackEntry(str, false, context);
        }
        String str2 = str;
        LauncherState launcherState = LauncherState.INSTANCE;
        if (launcherState.getWallpaper() == null) {
            // A ContextInitializer is constructed with the context while no wallpaper is loaded;
            // buildMosaic later reads the wallpaper's width and height directly.
            new ContextInitializer(context);
        }
        if (rebuild) {
            removeFromList(str);
        } else {
            // On a cache hit, the first cached entry whose label matches is returned as is, with
            // its stored unread flag.
            for (AppItem appItem : launcherState.getDockPages()) {
                if (Objects.equals(appItem.getLabel(), str2)) {
                    return appItem;
                }
            }
        }
        try {
            // A row whose pname is this id stores a ready icon for the page itself. Only the first
            // such row is read, and an empty or undecodable blob falls through to building a
            // mosaic.
            Cursor rawQuery = AppDatabase.INSTANCE.getDragDropDatabase().rawQuery("SELECT current_icon FROM drag_drop_table WHERE pname=?", new String[]{str});
            if (CursorUtils.hasRows(rawQuery) && rawQuery.moveToNext()) {
                byte[] blob = rawQuery.getBlob(0);
                if (!(blob == null || blob.length == 0)) {
                    AppItem appItem2 = new AppItem();
                    appItem2.setLabel(str);
                    appItem2.setSelected(false);
                    appItem2.setIcon(decodeIcon(blob, context));
                    // Only a decoded icon is cached. The cursor is closed here because returning
                    // skips the shared close below.
                    if (appItem2.getIcon() != null) {
                        rawQuery.close();
                        LauncherState.INSTANCE.getDockPages().add(appItem2);
                        return appItem2;
                    }
                }
            }
            rawQuery.close();
        } catch (Exception e) {
            // Query or decode errors are logged, and the mosaic path still runs.
            ErrorLogger.INSTANCE.log(e);
        }
        return loadDragDropEntry(str, context, useFallback, rebuild);
    }

    /**
     * Reads the rows on page str in x order. Rows whose cname is the folder package are nested
     * pages, resolved recursively with the same useFallback and rebuild.
     */
    private final AppItem loadDragDropEntry(String str, Context context, boolean useFallback, boolean rebuild) {
        // Holds one Drawable per usable row, in x order, for buildMosaic. unread becomes true when
        // any nested page is selected or any looked-up app reports unread.
        List arrayList = new ArrayList();
        boolean unread = false;
        try {
            Cursor rawQuery = AppDatabase.INSTANCE.getDragDropDatabase().rawQuery("SELECT id,pname,cname,current_icon,icon,label FROM drag_drop_table WHERE pageid=? ORDER BY x ASC", new String[]{str});
            // When the page has no rows, its own entries in other pages (pname) and its
            // drag_drop_folder_table record are deleted and its badge dismissed. An uncached entry
            // with a null icon is returned, which a parent page then skips.
            if (CursorUtils.isEmpty(rawQuery)) {
                rawQuery.close();
                AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{str});
                AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{str});
                UnreadCountStore.INSTANCE.dismissBadge(str);
                AppItem appItem = new AppItem();
                appItem.setIcon(null);
                appItem.setLabel(str);
                appItem.setSelected(false);
                return appItem;
            }
            while (rawQuery.moveToNext()) {
                // Icons are capped at getMinColumns(); with 4, for example, a page with 6 rows
                // uses its first 4 in x order and ignores the rest.
                if (arrayList.size() == LauncherState.INSTANCE.getMinColumns()) {
                    break;
                }
                AppDetail appDetail = new AppDetail();
                appDetail.setId(rawQuery.getInt(0));
                appDetail.setPackageName(rawQuery.getString(1));
                appDetail.setClassName(rawQuery.getString(2));
                if (Objects.equals(appDetail.getClassName(), LauncherState.INSTANCE.getFolderPackage())) {
                    // A row pointing at its own page is skipped, since following it would recurse
                    // into this same page without end.
                    if (!Objects.equals(appDetail.getPackageName(), str)) {
                        // The nested page is resolved through getEntry, so it may come from the
                        // cache and is cached itself; a nested entry with a null icon adds
                        // nothing.
                        AppItem entry = getEntry(appDetail.getPackageName(), context, useFallback, rebuild);
                        if (entry.getIcon() != null) {
                            Drawable icon = entry.getIcon();
                            arrayList.add(icon);
                            if (entry.isSelected()) {
                                unread = true;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    Drawable decodeIcon;
                    String cname = appDetail.getClassName();
                    // Class names starting with the plus marker are treated as shortcuts, whose
                    // icons come only from stored blobs, never from an app lookup.
                    boolean isShortcut = cname.startsWith(LauncherState.INSTANCE.getPlusMarker());
                    appDetail.setCurrentIcon(rawQuery.getBlob(3));
                    if (isShortcut) {
                        // Prefer the current icon, fall back to the stored original icon
                        byte[] iconBytes;
                        if (appDetail.getCurrentIcon() != null) {
                            byte[] currentIcon = appDetail.getCurrentIcon();
                            if (currentIcon.length != 0) {
                                iconBytes = appDetail.getCurrentIcon();
                            } else {
                                iconBytes = rawQuery.getBlob(4);
                            }
                        } else {
                            iconBytes = rawQuery.getBlob(4);
                        }
                        appDetail.setCurrentIcon(iconBytes);
                        decodeIcon = decodeIcon(appDetail.getCurrentIcon(), context);
                        if (decodeIcon == null) {
                            // A shortcut with neither a decodable current icon nor a decodable
                            // stored icon has its row deleted by id and is left out.
                            AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.getId());
                            continue;
                        }
                    } else {
                        // For app rows, a non-empty current_icon is a custom icon; if it fails to
                        // decode, the row is deleted just like a shortcut's.
                        if (!(appDetail.getCurrentIcon() == null || appDetail.getCurrentIcon().length == 0)) {
                            decodeIcon = decodeIcon(appDetail.getCurrentIcon(), context);
                            if (decodeIcon == null) {
                                AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.getId());
                                continue;
                            }
                        } else {
                            AppDetail copyAppDetailFallback;
                            // Without a custom icon, the app's icon is looked up through
                            // HomeActivity; useFallback picks copyAppDetailFallback over
                            // copyAppDetail.
                            if (useFallback) {
                                HomeActivity.Companion companion = HomeActivity.Companion;
                                String pname = appDetail.getPackageName();
                                // A null pname throws NullPointerException here, which the outer
                                // handler catches, ending the read with the icons gathered so far.
                                Objects.requireNonNull(pname);
                                String cname2 = appDetail.getClassName();
                                copyAppDetailFallback = companion.copyAppDetailFallback(pname, cname2);
                            } else {
                                HomeActivity.Companion companion = HomeActivity.Companion;
                                String pname2 = appDetail.getPackageName();
                                Objects.requireNonNull(pname2);
                                String cname3 = appDetail.getClassName();
                                copyAppDetailFallback = companion.copyAppDetail(pname2, cname3);
                            }
                            if (copyAppDetailFallback != null) {
                                if (copyAppDetailFallback.isUnread()) {
                                    unread = true;
                                }
                                Drawable drawable = copyAppDetailFallback.getIcon();
                                decodeIcon = DrawableUtils.copyDrawable(drawable);
                            } else {
                                // An app that is not found still gets the wrapper drawable, so its
                                // row is kept and counts toward the cap.
                                decodeIcon = DrawableUtils.copyDrawable(new DrawableLoader(context).load(R.drawable.adaptive_icon_drawable_wrapper));
                            }
                        }
                    }
                    arrayList.add(decodeIcon);
                }
            }
            rawQuery.close();
        } catch (Exception e2) {
            // Errors are logged; if some icons were already gathered, execution continues below
            // and builds the mosaic from them.
            ErrorLogger.INSTANCE.log(e2);
            // A read that failed before any icon deletes nothing: the default icon, not cached.
            if (arrayList.isEmpty()) {
                return fallbackEntry(str, unread, context);
            }
        }
        AppItem appItem2;
        if (arrayList.isEmpty()) {
            // Rows existed but none yielded an icon. Every row on the page, every reference to it,
            // its folder record and its badge are removed, and a null-icon entry is returned
            // uncached.
            AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE pageid=?", new Object[]{str});
            AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{str});
            AppDatabase.INSTANCE.getDragDropDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{str});
            UnreadCountStore.INSTANCE.dismissBadge(str);
            appItem2 = new AppItem();
            appItem2.setIcon(null);
            appItem2.setLabel(str);
            appItem2.setSelected(false);
            return appItem2;
        }
        try {
            appItem2 = new AppItem();
            // Only a composed mosaic is cached, with the selected flag carrying the unread result;
            // if composing throws, the default icon is returned uncached.
            appItem2.setIcon(new BitmapDrawable(context.getResources(), buildMosaic(arrayList)));
            appItem2.setLabel(str);
            appItem2.setSelected(unread);
            LauncherState.INSTANCE.getDockPages().add(appItem2);
            return appItem2;
        } catch (Exception e3) {
            return fallbackEntry(str, unread, context);
        }
    }

    /**
     * Builds an uncached entry with the default folder icon, used where no icon could be built, so
     * a later getEntry tries again.
     */
    private final AppItem fallbackEntry(String str, boolean unread, Context context) {
        AppItem appItem = new AppItem();
        appItem.setIcon(DrawableLoader.Companion.loadDefault(context, R.drawable.default_folder_icon_24dp));
        appItem.setLabel(str);
        appItem.setSelected(unread);
        return appItem;
    }

    /**
     * Returns null for null bytes, for data BitmapFactory cannot decode (including an empty
     * array), or on any exception; callers treat null as unusable.
     */
    private final Drawable decodeIcon(byte[] bytes, Context context) {
        if (bytes == null) {
            return null;
        }
        try {
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decodeByteArray == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), decodeByteArray);
        } catch (Exception e) {
            return null;
        }
    }

    // Draws the icons in a two-column grid on a scaled copy of the base bitmap
    private final Bitmap buildMosaic(List<? extends Drawable> list) {
        // Each tile is half the wallpaper's size. For a 200 by 200 wallpaper, each tile is 100 by
        // 100 and the canvas is 100*2+5+50 = 255 pixels square.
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
            // On OutOfMemoryError, the unscaled wallpaper itself is returned with no icons drawn
            // on it.
            return LauncherState.INSTANCE.getWallpaper();
        }
        Canvas canvas = new Canvas(mosaic);
        // Rows are n/2 rounded up. With 3 icons there are 2 rows, and the second holds one icon
        // because the inner loop stops once index passes the last element.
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
                        // Offsets divide by getMinColumns(). With width 100 and a value of 4,
                        // column 0 starts at x 25 and column 1 at 100+25+5 = 130, ending at 230
                        // inside the 255 canvas; row r starts at y 100*r+25+5*r.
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
                // Each icon is stretched to a full tile, then its bounds are reset to intrinsic
                // size, since nested pages pass in their cached icon objects.
                mutate.setBounds(0, 0, width, height);
                mutate.draw(canvas);
                mutate.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                // Translating back restores the origin, so the next tile's offsets stay absolute.
                canvas.translate(-x, -y);
                column++;
            }
        }
        canvas.save();
        return mosaic;
    }
}
