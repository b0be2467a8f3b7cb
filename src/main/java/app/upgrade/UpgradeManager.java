/*
 * Brings a launcher's stored settings and SQLite tables from an older stored version number up to
 * the current one, or writes a full set of defaults when no setup data exists yet. `upgrade` is
 * the single entry point. It first decides whether first-run defaults are needed, then runs each
 * migration whose threshold is above the stored version, in ascending order, and finally records
 * the new version. All steps share the preferences held by LauncherState and the databases exposed
 * by AppDatabase, and many derive pixel sizes from the screen width and height given to the
 * constructor plus the display metrics. The sizing helpers commit their own preference edits, so
 * an editor opened before calling one of them overwrites any key they share when it commits later.
 */
package app.upgrade;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import cache.CacheCleaner;
import app.dock.AppActions;
import app.dock.ItemInfo;
import g.app.gl.launcher.BadgeDrawables;
import g.app.gl.launcher.ErrorLogger;
import g.app.gl.launcher.GridCalculator;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import g.app.gl.al.activity.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Performs database migrations and preference upgrades between versions.
 * Each migration is a private method that runs when the stored version is below its threshold.
 */
public final class UpgradeManager {

    /**
     * Used for resources, display metrics, the package manager, private databases and the app's
     * file directories.
     */
    private final Context context;
    /**
     * Pixel dimensions; computeGridSize divides them by pixels-per-millimetre, and every layout
     * calculation below subtracts pixel margins from them.
     */
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Holds only the context and the two screen dimensions, so sizes computed later all refer to
     * the screen size known when this object was built.
     */
    public UpgradeManager(Context context, int screenWidth, int screenHeight) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Migrates the app from the given version to the current version.
     *
     * @param versionStr        the stored version string (int as String)
     * @param currentVersionStr the current installed version string
     * @return true if defaults were written or an upgrade was performed, false otherwise
     */
    public boolean upgrade(String versionStr, String currentVersionStr) {
        LauncherState ls = LauncherState.INSTANCE;

        // First-run path. checkNeedsSetup only runs when ADDED_VALUES is unset (the &&
        // short-circuits), and it may itself set ADDED_VALUES and ADDED_GESTURES when an older
        // setup is found. Any exception from populateDefaults is swallowed, and true is returned
        // whether or not every default was written; no version migration runs on this launch.
        if (!ls.getPrefs().getBoolean("ADDED_VALUES", false) && checkNeedsSetup()) {
            try {
                populateDefaults();
            } catch (Exception ignored) {
            }
            return true;
        }

        // ADDED_GESTURES may have just been written by checkNeedsSetup, as true only when the old
        // setup table held more than one row.
        if (!ls.getPrefs().getBoolean("ADDED_GESTURES", false)) {
            HomeActivity.Companion.setGesture();
        }

        // Equal version strings mean nothing to migrate. Only the external file move is retried,
        // and it repeats on every such launch until addExistingFilesToNewStorage is set. The
        // comparison is textual, and currentVersionStr is never parsed.
        if (versionStr.equals(currentVersionStr)) {
            migrateExternalFilesIfNeeded();
            return false;
        }

        // parseInt throws NumberFormatException for a non-numeric stored version, before any
        // migration has run.
        int v = Integer.parseInt(versionStr);

        // Each threshold is compared with the stored version only, so a stored 9 runs every step
        // below in order, while a stored 40 runs only the 42, 44, 46 and 52 steps.
        if (v < 10) {
            updateNavHeaderPrefs();
        }

        // Not tied to a version: it runs once per install, guarded by the DoubleLongSwipe flag
        // that the same edit sets. The doubletap row is inserted before that flag is committed,
        // and the longclick row after it.
        if (!ls.getPrefs().getBoolean("DoubleLongSwipe", false)) {
            AppDatabase db = AppDatabase.INSTANCE;
            db.getSwipeDb().execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');");
            ls.getPrefs().edit()
                    .putString("doubletapcna", "g.app.gl.al.CONTACT")
                    .putString("doubletap", context.getString(R.string.Contacts))
                    .putString("longclickcna", "g.app.gl.al.OPTIONS")
                    .putString("longclick", context.getString(R.string.Options))
                    .putBoolean("DoubleLongSwipe", true)
                    .putBoolean("GESTUREINITIALIZED", true)
                    .commit();
            db.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');");
        }

        if (v < 15) {
            clearOldSwipeEntries();
        }

        // setDockLayout raises DOCKITEMSNO by one on each call, so this step changes the stored
        // dock count as well as the dock sizes.
        if (v < 18) {
            refreshDockLayout();
        }

        // The stored version is passed on so migrateLayoutPrefs can skip its own dock
        // recalculation when the step above has just rebuilt the dock in this same run.
        if (v < 20) {
            migrateLayoutPrefs(v);
        }

        if (v < 21) {
            setHomeFullGesture();
        }

        if (v < 30) {
            migrateDragDropTable();
        }

        if (v < 32) {
            migrateIconColor();
        }

        if (v < 33) {
            enableSwipe();
        }

        if (v < 34) {
            initSecurityPrefs();
        }

        if (v < 37) {
            migrateFolderColumns();
        }

        if (v < 39) {
            resetFolderPosition();
        }

        if (v < 42) {
            migrateLockerDefaults();
        }

        if (v < 44) {
            updateCurrentSizes();
        }

        if (v < 46) {
            migrateDrawerEdits();
        }

        if (v < 52) {
            addSelfToLockedApps();
        }

        // Written last and asynchronously. If any migration above throws, the exception leaves
        // upgrade before this line, the old version stays stored, and every pending step runs
        // again on the next launch.
        ls.getPrefs().edit().putString("VERSION", currentVersionStr).apply();
        return true;
    }

    // ------------------------------------------------------------------
    // Migration helpers
    // ------------------------------------------------------------------

    private final void updateNavHeaderPrefs() {
        LauncherState ls = LauncherState.INSTANCE;
        // A THEME of 0 gives opaque black, any other value opaque white, and the nav header text
        // and the icon colour both receive that value.
        int textColor = ls.getPrefs().getInt("THEME", 0) == 0 ? 0xFF000000 : 0xFFFFFFFF;
        ls.getPrefs().edit()
                .putInt("NAVHEADERTXTCLR", textColor)
                .putInt("ICONCOLR", textColor)
                .putBoolean("CUSTOMHDRAWER", false)
                .commit();
    }

    private final void clearOldSwipeEntries() {
        LauncherState ls = LauncherState.INSTANCE;
        ls.getPrefs().getBoolean("ISPRO", false);
        // The removal is disabled and never runs.
        if (false) {
            SwipeTypes types = SwipeTypes.INSTANCE;
            String delS = "DELETE FROM swipe WHERE type='";
            String q = delS + types.getLongclick() + "'";
            AppDatabase.INSTANCE.getSwipeDb().execSQL(q);
            q = delS + types.getSwipeup() + "'";
            AppDatabase.INSTANCE.getSwipeDb().execSQL(q);
            q = delS + types.getSwipeleft() + "'";
            AppDatabase.INSTANCE.getSwipeDb().execSQL(q);
            q = delS + types.getSwiperight() + "'";
            AppDatabase.INSTANCE.getSwipeDb().execSQL(q);
        }
    }

    private final void refreshDockLayout() {
        setDockLayout();
    }

    /**
     * The v < 18 case is handled above by refreshDockLayout, which is why the dock block below is
     * limited to v >= 18.
     */
    private final void migrateLayoutPrefs(int v) {
        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();

        // Folder backgrounds with an alpha of 80 or less are raised to exactly 80 and keep their
        // RGB. For example, alpha 32 becomes 80, while alpha 200 is left as it is. The colour is
        // written back in either case.
        int folderBg = ls.getPrefs().getInt("CARDBKGRNDCLR", 0xFFFFFFFF);
        if (Color.alpha(folderBg) <= 80) {
            int r = Color.red(folderBg);
            int g = Color.green(folderBg);
            int b = Color.blue(folderBg);
            folderBg = Color.argb(80, r, g, b);
        }
        editor.putInt("CARDBKGRNDCLR", folderBg);

        // Stored text sizes are in sp; the converted pixel value becomes the upper limit for the
        // text size each sizing helper computes.
        int preferredTextSize = spToPx(ls.getPrefs().getInt("FOLDERTXTSIZE", 10));
        int colNo = ls.getPrefs().getInt("FOLDERCLNNO", 4);
        // Folders get at least three columns; a stored 2 becomes 3 and is written back through
        // this editor.
        if (colNo < 3) {
            colNo = 3;
            editor.putInt("FOLDERCLNNO", colNo);
        }
        // Content width is the screen minus 8dp on each side. At 2px per dp on a 1080px screen,
        // that is 1080 - 32 = 1048.
        int w = screenWidth - dpToPx(8 * 2);
        // setFolderSizes commits its own edit at once. This editor writes no folder size key, so
        // nothing it commits later overrides those values.
        setFolderSizes(w, preferredTextSize, ls.getPrefs().getInt("FOLDERIMGHEIGHT", 50), colNo);

        preferredTextSize = spToPx(ls.getPrefs().getInt("TXTSIZE", 10));
        // setPageIconSizes reads ROWNO and COLUMNNO from preferences, so the grid stored earlier
        // decides these page sizes.
        setPageIconSizes(preferredTextSize, w, ls.getPrefs().getInt("IMGHEIGHT", 50));

        preferredTextSize = spToPx(ls.getPrefs().getInt("GESTXTSIZE", 10));
        setGestureSizes(preferredTextSize, ls.getPrefs().getInt("GESIMGHEIGHT", 50));

        if (v >= 18) {
            preferredTextSize = spToPx(ls.getPrefs().getInt("DOCKTXTSIZE", 8));
            int imgHeight = ls.getPrefs().getInt("DOCKIMGHEIGHT", 50);
            int dockWidth = dpToPx(80);
            // The result array is read by position: index 2 is text size, 3 image height, 4 text
            // height and 5 text width, the same layout setDockLayout uses.
            int[] dockResult = GridCalculator.INSTANCE.computeDockSizes(
                    screenWidth, ls.getPrefs().getInt("DOCKITEMSNO", 5), dockWidth, imgHeight);
            int sTextSize = dockResult[2];
            imgHeight = dockResult[3];
            int txtHeight = dockResult[4];
            int txtWidth = dockResult[5];
            // The computed text size may shrink but never exceeds the user's preferred size
            // converted from sp.
            if (sTextSize > preferredTextSize)
                sTextSize = preferredTextSize;
            editor.putInt("DOCKTXTWIDTH", txtWidth);
            editor.putInt("DOCKTXTHEIGHT", txtHeight);
            editor.putInt("DOCKIMGHEIGHT", imgHeight);
            editor.putInt("DOCKIMGHEIGHTCURRENT", imgHeight);
            editor.putInt("DOCKTXTSIZE", sTextSize);
            editor.putInt("DOCKTXTSIZECURRENT", sTextSize);
            // w is reused as the dock height: text height plus image height plus 10dp. For
            // example, 40 + 90 + 20 = 150 at 2px per dp.
            w = (txtHeight + imgHeight + dpToPx(10));
            editor.putInt("DOCKHEIGHT", w);
        }

        editor.remove("HOMEGESPOS");

        // For a stored version below 10, updateNavHeaderPrefs has just committed a theme-based
        // NAVHEADERTXTCLR, so that is the value moved into USERNAMECLR; otherwise the older stored
        // value or the default moves.
        editor.putInt("USERNAMECLR", ls.getPrefs().getInt("NAVHEADERTXTCLR", 0xFF0D98F4));
        editor.remove("NAVHEADERTXTCLR");
        // This commit has to happen before the calls below, because saveHomeLayout reads
        // DOCKHEIGHT through getDockHeight and initDialerAndBadgePrefs reads the image heights
        // written above.
        editor.commit();

        moveExternalFiles();
        migrateQuickTable();
        saveHomeLayout();
        initDialerAndBadgePrefs();
        // Runs after migrateQuickTable has added the old quick-launch entries as dock items
        // through AppActions.
        AppActions.INSTANCE.refresh();
    }

    private final void setHomeFullGesture() {
        LauncherState ls = LauncherState.INSTANCE;
        ls.getPrefs().edit().putBoolean("HOMEFULLGESTURE", true).apply();
    }

    private final void migrateDragDropTable() {
        LauncherState ls = LauncherState.INSTANCE;
        // The cursor is read by column position, so the select order (id, page, x, y, package,
        // class) must match the getters below.
        String q = "SELECT id,pageid,x,y,pname,cname FROM drag_drop_table";
        Cursor c = AppDatabase.INSTANCE.getMainDb().rawQuery(q, null);
        if (CursorUtils.hasRows(c)) {
            while (c.moveToNext()) {
                ItemInfo info = new ItemInfo();
                info.setId(c.getInt(0));
                info.setPageId(c.getInt(1));
                info.setX(c.getInt(2));
                info.setY(c.getInt(3));
                info.setPackageName(c.getString(4));
                info.setClassName(c.getString(5));
                // Three cases: a class name equal to the folder marker is handed to
                // prepareItemInfo, one containing neither the plus nor the bang marker gets its
                // label set to the bracket marker, and anything else is left unchanged.
                if (Objects.equals(info.getClassName(), ls.getFolderPackage())) {
                    HomeActivity.Companion.prepareItemInfo(info);
                } else if (!info.getClassName().contains(ls.getPlusMarker())
                        && !info.getClassName().contains(ls.getBangMarker())) {
                    q = "UPDATE drag_drop_table SET label='" + ls.getBracketMarker() + "' WHERE id=" + info.getId();
                    AppDatabase.INSTANCE.getMainDb().execSQL(q);
                }
            }
        }
        // Closed after the if, so the cursor is released whether or not it held rows.
        c.close();

        // Replaces the single DOCKCOLOUR value with the detailed dock background keys: a 1dp
        // stroke, square corners, no margins and the old colour as the fill. DOCKCOLOUR is removed
        // in the same commit.
        int strokesize = dpToPx(1);
        ls.getPrefs().edit()
                .putInt("DOCKBKstrokesize", strokesize)
                .putInt("DOCKBKrighttop", 0)
                .putInt("DOCKBKrightbottom", 0)
                .putInt("DOCKBKlefttop", 0)
                .putInt("DOCKBKleftbottom", 0)
                .putInt("DOCKBKstrokeclr", 0x00FFFFFF)
                .putInt("DOCKBKbkclr", ls.getPrefs().getInt("DOCKCOLOUR", 285212671))
                .putBoolean("DOCKBKmtop", false)
                .putBoolean("DOCKBKmbottom", false)
                .putBoolean("DOCKBKmright", false)
                .putBoolean("DOCKBKmleft", false)
                .putBoolean("DOCKBKdrawnavbar", isNavBarDisplayed())
                .remove("DOCKCOLOUR")
                .commit();
    }

    private final void migrateIconColor() {
        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();
        // Overwrites ICONCOLR with DICONCOLR, or with opaque black when DICONCOLR was never
        // stored, and then drops the old key.
        int iconClr = ls.getPrefs().getInt("DICONCOLR", 0xFF000000);
        editor.putInt("ICONCOLR", iconClr);
        editor.remove("DICONCOLR");
        editor.commit();
    }

    private final void enableSwipe() {
        SharedPreferences.Editor editor = LauncherState.INSTANCE.getPrefs().edit();
        editor.putBoolean("SWIPE", true);
        editor.commit();
    }

    private final void initSecurityPrefs() {
        // setFingerprintPrefs commits its own edit and adds an augutils row before this editor is
        // opened.
        setFingerprintPrefs();
        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();
        editor.putBoolean("DOCK_DRAG_TO_DRAWER", true);
        editor.putBoolean("DOCK_SWIPE_TO_DRAWER", true);
        editor.putBoolean("FOR_OWNER_ONLY", false);
        editor.putInt("HOMEANIM", 1);
        String q = "SELECT * FROM passwordhide";
        Cursor c = AppDatabase.INSTANCE.getSecurityDb().rawQuery(q, null);
        // VALID_PASSWORD becomes true when passwordhide holds at least one row. populateDefaults
        // also calls this method, after it has cleared and reseeded the security tables.
        editor.putBoolean("VALID_PASSWORD", c.getCount() > 0);
        c.close();
        editor.apply();
    }

    private final void migrateFolderColumns() {
        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();
        // Text width per folder column is the screen minus 16dp, minus 2dp per gap with columns +
        // 1 gaps, divided by the column count. For example, 1080px at 2px per dp with 3 columns
        // gives (1080 - 32 - 16) / 3 = 344. The same formula with COLUMNNO gives TXTWIDTH.
        int folderColumns = ls.getPrefs().getInt("FOLDERCLNNO", 3);
        HomeActivity.Companion home = HomeActivity.Companion;
        int w = screenWidth - home.dpToPx(8 * 2);
        w = w - home.dpToPx((folderColumns + 1) * 2);
        w = w / folderColumns;
        editor.putInt("FOLDERTXTWIDTH", w);
        int columns = ls.getPrefs().getInt("COLUMNNO", 4);
        w = screenWidth - home.dpToPx(8 * 2);
        w = w - home.dpToPx((columns + 1) * 2);
        w = w / columns;
        editor.putInt("TXTWIDTH", w);
        editor.putBoolean("HAVE_NOTCH", hasNotch());
        editor.putBoolean("REMEMBERPOSDRAWER", true);
        editor.putBoolean("FOLDERCLOSEONLAUNCH", false);
        editor.putBoolean("GESCLOSEONLAUNCH", false);
        editor.putBoolean("KEEPDRAWERBK", false);
        editor.apply();
        // Removes the database that checkNeedsSetup reads its setup row count from.
        context.deleteDatabase("CreateDB");
        ContentValues cv = new ContentValues();
        cv.put("name", "statusHeight");
        // getStatusHeight prefers the stored STATUSHEIGHT and falls back to the system status bar
        // dimension.
        cv.put("value", getStatusHeight());
        AppDatabase.INSTANCE.getSecurityDb().insert("augutils", null, cv);
        // SQLite rejects adding a column that already exists, so this step depends on running
        // once; an exception here leaves upgrade before the version is saved.
        AppDatabase.INSTANCE.getFolderDb().execSQL("ALTER TABLE folderapps ADD COLUMN position INTEGER DEFAULT 0");
    }

    private final void resetFolderPosition() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("position", 0);
            // A null where clause updates every row, so every folder entry goes back to position
            // 0. Errors are logged and not rethrown.
            AppDatabase.INSTANCE.getFolderDb().update("folderapps", cv, null, null);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
    }

    private final void migrateLockerDefaults() {
        try {
            LauncherState ls = LauncherState.INSTANCE;
            // Splits the single BLACKSYSTEMDECOR flag into separate navigation and status flags
            // and removes it. ISINVISNAV is copied to the status flag, and SWIPE to both the
            // one-finger and two-finger flags.
            boolean blackDeco = ls.getPrefs().getBoolean("BLACKSYSTEMDECOR", false);
            boolean isInvis = ls.getPrefs().getBoolean("ISINVISNAV", true);
            boolean swipe = ls.getPrefs().getBoolean("SWIPE", true);
            ls.getPrefs().edit()
                    .putBoolean("BLACKSYSTEMDECORNAV", blackDeco)
                    .putBoolean("BLACKSYSTEMDECORSTATUS", blackDeco)
                    .putBoolean("ISINVISSTATUS", isInvis)
                    .putBoolean("SWIPE_ONE_FINGER", swipe)
                    .putBoolean("SWIPE_TWO_FINGER", swipe)
                    .remove("BLACKSYSTEMDECOR")
                    .apply();
            // This insert shares the try with the preference edit, so a failure is logged and does
            // not stop upgrade.
            AppDatabase.INSTANCE.getSecurityDb().execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');");
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
    }

    private final void updateCurrentSizes() {
        LauncherState ls = LauncherState.INSTANCE;
        // The stored locker colour, or its default, is copied into the augutils row and then
        // written back to preferences, so the default becomes an explicit value.
        int defbk = ls.getPrefs().getInt("DEF_LOCKERBKCLR", 0xFFFF8000);
        try {
            String q = "UPDATE augutils SET value='" + defbk + "' WHERE name='defaultLockerBk'";
            AppDatabase.INSTANCE.getSecurityDb().execSQL(q);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
        SharedPreferences.Editor editor = ls.getPrefs().edit();
        editor.putInt("DEF_LOCKERBKCLR", defbk);
        // Reading ADAPTIVE with a default of true and writing it back stores true for installs
        // that never set it.
        editor.putBoolean("ADAPTIVE", ls.getPrefs().getBoolean("ADAPTIVE", true));
        // Each *CURRENT key is resolved through resolveCurrentSize, and all ten results go into
        // one commit.
        editor.putInt("TXTSIZECURRENT", resolveCurrentSize("TXTSIZECURRENT", "TXTSIZE", "TXTVISIBLE"));
        editor.putInt("IMGHEIGHTCURRENT", resolveCurrentSize("IMGHEIGHTCURRENT", "IMGHEIGHT", "IMGVISIBLE"));
        editor.putInt("HOMETXTSIZECURRENT", resolveCurrentSize("HOMETXTSIZECURRENT", "HOMETXTSIZE", "HOMETXTVISIBLE"));
        editor.putInt("HOMEIMGHEIGHTCURRENT", resolveCurrentSize("HOMEIMGHEIGHTCURRENT", "HOMEIMGHEIGHT", "HOMEIMGVISIBLE"));
        editor.putInt("GESTXTSIZECURRENT", resolveCurrentSize("GESTXTSIZECURRENT", "GESTXTSIZE", "GESTXTVISIBLE"));
        editor.putInt("GESIMGHEIGHTCURRENT", resolveCurrentSize("GESIMGHEIGHTCURRENT", "GESIMGHEIGHT", "GESIMGVISIBLE"));
        editor.putInt("DOCKTXTSIZECURRENT", resolveCurrentSize("DOCKTXTSIZECURRENT", "DOCKTXTSIZE", "DOCKTXTVISIBLE"));
        editor.putInt("DOCKIMGHEIGHTCURRENT", resolveCurrentSize("DOCKIMGHEIGHTCURRENT", "DOCKIMGHEIGHT", "DOCKIMGVISIBLE"));
        editor.putInt("FOLDERTXTSIZECURRENT", resolveCurrentSize("FOLDERTXTSIZECURRENT", "FOLDERTXTSIZE", "FOLDERTXTVISIBLE"));
        editor.putInt("FOLDERIMGHEIGHTCURRENT", resolveCurrentSize("FOLDERIMGHEIGHTCURRENT", "FOLDERIMGHEIGHT", "FOLDERIMGVISIBLE"));
        editor.commit();
    }

    private final void migrateDrawerEdits() {
        LauncherState ls = LauncherState.INSTANCE;
        // Dropped before the try, so a failure here leaves migrateDrawerEdits before any drawer
        // edit is copied.
        AppDatabase.INSTANCE.getMainDb().execSQL("DROP TABLE IF EXISTS app_cache_table");
        try {
            SharedPreferences.Editor editor = ls.getPrefs().edit();
            String q = "SELECT * FROM drawer_edit_table";
            Cursor c = AppDatabase.INSTANCE.getMainDb().rawQuery(q, null);
            // Columns are read by position: 0 as the item URI, 1 as the package, 2 as the icon
            // blob and 3 as the name. Each row is handed to CacheCleaner as one blob and one text
            // entry.
            while (c.moveToNext()) {
                String uri = c.getString(0);
                String pack = c.getString(1);
                byte[] img = c.getBlob(2);
                String nm = c.getString(3);
                CacheCleaner cacheCleaner = CacheCleaner.INSTANCE;
                cacheCleaner.storeBlob(uri, pack, img);
                cacheCleaner.storeText(uri, pack, nm);
            }
            c.close();
            // Matching keys are gathered first and removed afterwards through the editor, so the
            // map returned by getAll is never altered while it is iterated. The match is
            // case-sensitive and finds "DIY" anywhere in a key.
            List<String> diy_keys = new ArrayList<>();
            Map<String, ?> allentries = LauncherState.INSTANCE.getPrefs().getAll();
            for (Map.Entry<String, ?> entry : allentries.entrySet()) {
                String key = entry.getKey();
                if (key.contains("DIY")) {
                    diy_keys.add(entry.getKey());
                }
            }
            for (String key : diy_keys) {
                editor.remove(key);
            }
            editor.putBoolean("ANIMATION", true);
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
        // Outside the try, so the table is dropped whether or not the copy above completed.
        AppDatabase.INSTANCE.getMainDb().execSQL("DROP TABLE IF EXISTS drawer_edit_table");
    }

    private final void addSelfToLockedApps() {
        PackageManager mPM = context.getPackageManager();
        String pkg = LauncherPackageResolver.INSTANCE.findLauncherPackage(mPM);
        // A blank resolved package is skipped; otherwise the package is inserted into lockedapps.
        if (!pkg.trim().isEmpty()) {
            String q = "INSERT INTO lockedapps VALUES('" + pkg + "');";
            AppDatabase.INSTANCE.getOwnerDb().execSQL(q);
        }
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    private final boolean isActivityInstalled(String pkg, String cls) {
        try {
            // getActivityInfo throws when the component does not exist, and any exception is
            // treated as not installed.
            context.getPackageManager().getActivityInfo(new ComponentName(pkg, cls), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private final void migrateQuickTable() {
        // Opened, created if absent, only to drop its two widget tables, then closed.
        SQLiteDatabase widgetDb = context.openOrCreateDatabase("WidgetDB", 0, null);
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetdrawer");
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetmain");
        widgetDb.close();

        LauncherState ls = LauncherState.INSTANCE;
        // A single ItemInfo is reused for every row, with page -1, row 0 and a 1x1 span; id, x,
        // package and class are reset before each addItem.
        ItemInfo dockItem = new ItemInfo();
        dockItem.setPageId(-1);
        dockItem.setY(0);
        dockItem.setSpanX(1);
        dockItem.setSpanY(1);
        dockItem.setTitle(ls.getBracketMarker());
        dockItem.setIntentUri(null);
        dockItem.setCustomIcon(null);

        String q = "SELECT * FROM quick";
        Cursor c = AppDatabase.INSTANCE.getMainDb().rawQuery(q, null);
        if (CursorUtils.hasRows(c)) {
            while (c.moveToNext()) {
                dockItem.setId(0);
                // The first column holds a five-character prefix followed by a 1-based slot
                // number, which becomes a 0-based dock x. For example, a slot number of 3 gives x
                // = 2. A value that is not numeric after the prefix makes parseInt throw.
                int qpos = Integer.parseInt(c.getString(0).substring(5));
                qpos -= 1;
                dockItem.setX(qpos);
                dockItem.setPackageName(c.getString(1));
                dockItem.setClassName(c.getString(2));
                AppActions.INSTANCE.addItem(dockItem);
            }

        }

        c.close();
        // The quick table is dropped once its rows have been added as dock items.
        q = "DROP TABLE IF EXISTS quick";
        AppDatabase.INSTANCE.getMainDb().execSQL(q);
    }

    private final void moveExternalFiles() {
        String state = Environment.getExternalStorageState();
        // When external storage is not mounted nothing moves and the completion flag stays unset,
        // so launches with an unchanged version keep retrying.
        if (!state.equals(Environment.MEDIA_MOUNTED))
            return;
        moveExternalFolderFiles();
        moveOwnerGuestImages();
    }

    private final void moveExternalFolderFiles() {
        File appDir = context.getExternalFilesDir(null);
        // The folder name is appended directly to the external files path, with no separator added
        // here.
        String destDir = appDir.toString() + StorageNames.INSTANCE.getFolderName();
        File dirFile = new File(destDir);
        if (dirFile.exists()) {
            try {
                // The flag is set only when moveFile returns without throwing, and it stops
                // migrateExternalFilesIfNeeded from retrying. Exceptions are swallowed, which
                // leaves the flag unset.
                moveFile(new File(dirFile.toString()), context.getFilesDir());
                LauncherState ls = LauncherState.INSTANCE;
                ls.getPrefs().edit()
                        .putBoolean("addExistingFilesToNewStorage", true)
                        .apply();
            } catch (Exception ignored) {
            }
        } else {
            // When the folder data is absent, the gestures are set up instead.
            HomeActivity.Companion.setGesture();
        }
    }

    private final void moveOwnerGuestImages() {
        File appDir = context.getExternalFilesDir(null);
        // The owner and guest image files are moved independently, so a failure on one does not
        // stop the other.
        String path = appDir.toString() + "/" + "ownerimg";
        File dirFile = new File(path);
        if (dirFile.exists()) {
            try {
                moveFile(new File(dirFile.toString()), context.getFilesDir());
            } catch (Exception ignored) {
            }
        }

        appDir = context.getExternalFilesDir(null);
        path = appDir.toString() + "/" + "guestimg";
        dirFile = new File(path);
        if (dirFile.exists()) {
            try {
                moveFile(new File(dirFile.toString()), context.getFilesDir());
            } catch (Exception ignored) {
            }
        }
    }

    private final void initDialerAndBadgePrefs() {
        // Packages are checked in the order the package manager returns them. The first one
        // starting with "com.android" or with the lower-cased Build.BRAND wins. For example, a
        // list of x.dialer then com.android.dialer picks com.android.dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> dialerPkgs = queryDialerPackages(intent);
        String defaultDialer = null;
        for (String pkg : dialerPkgs) {
            if (pkg.startsWith("com.android")) {
                defaultDialer = pkg;
                break;
            } else if (pkg.startsWith(Build.BRAND.toLowerCase(Locale.ROOT))) {
                defaultDialer = pkg;
                break;
            }
        }

        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();
        // Without a matching prefix the first resolved package is stored, and with no dialer at
        // all DEFAULTDIALLER is left as it was.
        if (defaultDialer != null) {
            editor.putString("DEFAULTDIALLER", defaultDialer);
        } else if (!dialerPkgs.isEmpty()) {
            editor.putString("DEFAULTDIALLER", dialerPkgs.get(0));
        }

        // This may be null, and then DEFAULTMESSAGE keeps any earlier value. populateDefaults
        // reads DEFAULTMESSAGE after this call to choose dock slot 3.
        String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSmsPkg != null)
            editor.putString("DEFAULTMESSAGE", defaultSmsPkg);

        // Unread counts start switched off for these two package keys.
        editor.putBoolean("UNREADCOUNT_com.google.android.gm", false);
        editor.putBoolean("UNREADCOUNT_com.whatsapp", false);
        BadgeDrawables badges = BadgeDrawables.INSTANCE;
        // Each surface's badge radius comes from that surface's stored image height (50 when
        // unset), so callers store the sizes before calling this method.
        int defRadius = badges.computeRadius(
                ls.getPrefs().getInt("IMGHEIGHT", 50));
        editor.putInt("UNREADBADGEAPPDRAWERRADIUS", defRadius);
        defRadius = badges.computeRadius(
                ls.getPrefs().getInt("GESIMGHEIGHT", 50));
        editor.putInt("UNREADBADGEGESITEMRADIUS", defRadius);
        defRadius = badges.computeRadius(
                ls.getPrefs().getInt("FOLDERIMGHEIGHT", 50));
        editor.putInt("UNREADBADGEFOLDERRADIUS", defRadius);
        defRadius = badges.computeRadius(
                ls.getPrefs().getInt("DOCKIMGHEIGHT", 50));
        editor.putInt("UNREADBADGEDOCKRADIUS", defRadius);
        defRadius = badges.computeRadius(
                ls.getPrefs().getInt("HOMEIMGHEIGHT", 50));
        editor.putInt("UNREADBADGEDRAGLAYERRADIUS", defRadius);
        // Badge look shared by all surfaces: fill, corner position, size, stroke and text colour,
        // style and corner radius.
        editor.putInt("UNREADBADGEBKCLR", 0xFFFF0000);
        editor.putInt("UNREADBADGECORNER", 2);
        editor.putInt("UNREADBADGESIZE", 4);
        editor.putInt("UNREADBADGESTROKECLR", 1677721600);
        editor.putInt("UNREADBADGETEXTCLR", 0xFFFFFFFF);

        editor.putInt("UNREADBADGESTYLE", 1);
        editor.putInt("UNREADBADGECORNERRADIUS", 4);

        // Badges start enabled on all five surfaces.
        editor.putBoolean("UNREADBADGEAPPDRAWER", true);
        editor.putBoolean("UNREADBADGEDOCK", true);
        editor.putBoolean("UNREADBADGEHOME", true);
        editor.putBoolean("UNREADBADGEFOLDER", true);
        editor.putBoolean("UNREADBADGEGESITEM", true);
        editor.commit();
    }

    private final void populateDefaults() {
        AppDatabase aDB = AppDatabase.INSTANCE;

        // Every seeded table is emptied first, so the inserts below produce exactly one set of
        // default rows even if an earlier setup left data behind.
        aDB.getSecurityDb().execSQL("DELETE FROM passwordpattern");
        aDB.getSecurityDb().execSQL("DELETE FROM augutils");
        aDB.getSecurityDb().execSQL("DELETE FROM theme");
        aDB.getOwnerDb().execSQL("DELETE FROM locked");
        aDB.getOwnerDb().execSQL("DELETE FROM owner");
        aDB.getFolderDb().execSQL("DELETE FROM folder");
        aDB.getFolderDb().execSQL("DELETE FROM folderapps");
        aDB.getSwipeDb().execSQL("DELETE FROM swipe");
        aDB.getMainDb().execSQL("DELETE FROM drag_drop_folder_table");
        aDB.getMainDb().execSQL("DELETE FROM page_table");

        // When isPortraitLayout is true, the navigation bar is counted as part of the display and
        // its height is taken off page heights; otherwise NAVHEIGHT is 0.
        boolean isInvisNav = HomeActivity.Companion.isPortraitLayout();
        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();
        // Storing the built version makes the next launch take the unchanged-version path in
        // upgrade.
        editor.putString("VERSION", context.getString(R.string.version));

        int navheight = 0;
        if (isInvisNav)
            navheight = getNavigationBarHeight();

        editor.putInt("NAVHEIGHT", navheight);
        editor.putBoolean("ISNAVINDISP", isInvisNav);
        editor.putBoolean("HAVE_NOTCH", hasNotch());
        editor.putBoolean("REMEMBERPOSDRAWER", true);

        // The locker bottom margin is the nav height plus 10dp. For example, 96 + 20 = 116 at 2px
        // per dp.
        int dockMargin = (navheight + dpToPx(5 * 2));
        editor.putInt("LOCKBOTTOM", dockMargin);

        int statusheight = getStatusBarHeight();
        editor.putInt("STATUSHEIGHT", statusheight);

        editor.putInt("WIDTH", screenWidth);
        editor.putInt("HEIGHT", screenHeight);
        editor.putInt("DPVAL", dpToPx(1));

        // A stored 0 counts as unset, so the install time and BECOMEFREE are written only once per
        // install.
        if (ls.getPrefs().getLong("INSTALLTIMEMLS", 0) == 0) {
            editor.putLong("INSTALLTIMEMLS", System.currentTimeMillis());
            editor.putBoolean("BECOMEFREE", false);
        }

        int cellHeight = dpToPx(40);
        editor.putInt("HEIGHTONECELL", cellHeight);

        int cellWidth = screenWidth / 4;
        editor.putInt("WIDTHONECELL", cellWidth);
        editor.putInt("WIDTHTOFPAGE", screenWidth);

        // Rows and columns come from the physical screen size in millimetres.
        int[] gridSize = computeGridSize();
        int rows = gridSize[0];
        int cols = gridSize[1];

        int homeWidth = screenWidth - dpToPx(8 * 2);

        // Height of a home page
        int pageHeight = screenHeight - navheight - statusheight - dpToPx(74);
        editor.putInt("HEIGHTOFPAGE", pageHeight);

        // Height of one grid cell
        pageHeight -= dpToPx(2 * (rows - 1));
        // For example, a 2000px screen with a 96px nav bar, a 48px status bar and 2px per dp gives
        // 2000 - 96 - 48 - 148 = 1708. With 6 rows that becomes (1708 - 20) / 6 = 281 per cell.
        pageHeight = pageHeight / rows;

        // The image takes half the cell, rounded down to a multiple of five, and the text takes
        // the rest. For a 281px cell, the image is 28 * 5 = 140 and the text 141. The text size is
        // fitted to 3/5 of the image height, here 84.
        int pageImgHeight = (pageHeight / 10) * 5;
        int pageTextHeight = pageHeight - pageImgHeight;
        int pageTextSize = fitTextSize((pageImgHeight / 5) * 3);
        // Text width is the content width minus 2dp per gap, split across the columns. For
        // example, (1048 - 16) / 5 = 206 for 5 columns at 2px per dp.
        int pageTextWidth = homeWidth - dpToPx(2 * (cols - 1));
        pageTextWidth = pageTextWidth / cols;

        editor.putInt("IMGHEIGHT", pageImgHeight);
        editor.putInt("IMGHEIGHTCURRENT", pageImgHeight);
        editor.putInt("TXTHEIGHT", pageTextHeight);
        editor.putInt("TXTWIDTH", pageTextWidth);
        editor.putInt("TXTSIZE", pageTextSize);
        editor.putInt("TXTSIZECURRENT", pageTextSize);

        editor.putInt("TXTCLR", 0xFFFFFFFF);

        editor.putInt("COLUMNNO", cols);
        editor.putInt("ROWNO", rows);

        editor.putString("OWNERNAME", context.getString(R.string.owner));
        editor.putString("GUESTNAME", context.getString(R.string.guest));

        // The hidden-apps screen starts with the same sizes and column count as the home pages.
        editor.putInt("HIDEDIMGHEIGHT", pageImgHeight);
        editor.putInt("HIDEDTXTWIDTH", pageTextWidth);
        editor.putInt("HIDEDTXTHEIGHT", pageTextHeight);
        editor.putInt("HIDEDTXTSIZE", pageTextSize);
        editor.putInt("HIDEDCLNNO", cols);

        setFolderSizes(homeWidth, pageTextSize, pageImgHeight, cols);
        // setFolderSizes has already committed its own FOLDERTXTWIDTH. This put is committed
        // later, so pageTextWidth is the value that remains.
        editor.putInt("FOLDERTXTWIDTH", pageTextWidth);
        // Folder columns and FOLDERTXTWIDTH follow the page grid. The other folder sizes come from
        // the setFolderSizes commit above.
        editor.putInt("FOLDERCLNNO", cols);
        editor.putInt("FOLDERPOS", 3);

        editor.putInt("FOLDERICONCOLR", 0xFF000000);
        editor.putInt("FOLDERTITLECLR", 0xFF000000);
        editor.putInt("FOLDERICCLR", 0x96FFFFFF);

        // The content width plus the margins gives back the full screen width. Each gesture item
        // is (full width - 8dp) / 5, with an image 6/10 of that. For example, on 1080px at 2px per
        // dp, (1080 - 16) / 5 = 212, the image is 21 * 6 = 126, and the text is fitted to 63.
        int gestureWidth = homeWidth + dpToPx(8 * 2);
        int gestureItemWidth = gestureWidth - dpToPx((8 / 2) * 2);
        gestureItemWidth = gestureItemWidth / 5;
        pageImgHeight = (gestureItemWidth / 10) * 6;
        pageTextSize = fitTextSize((pageImgHeight / 2));
        setGestureSizes(pageTextSize, pageImgHeight);
        // GESTXTWIDTH uses a fifth of the full width (216 in that example), not the reduced item
        // width used for the image.
        gestureItemWidth = gestureWidth / 5;

        editor.putInt("GESTXTWIDTH", gestureItemWidth);
        editor.putInt("GESCOLUMNNO", 2);
        editor.putInt("GESTXTCLR", 0xFFFFFFFF);
        editor.putInt("HOMEGESWIDTH", dpToPx(5));

        editor.putInt("DALERTTITLECLR", 0xFF000000);
        editor.putInt("DALERTTXTCLR", 0xFF000000);
        editor.putInt("DALERTBTNCLR", 0xFF000000);
        editor.putInt("DALERTICCLR", 0xFF000000);
        editor.putInt("DALERTTHEME", R.style.AlertDialogStyle);
        editor.putInt("DALERTBKCLR", -394759);

        editor.putInt("ALERTTITLECLR", 0xFFFF8000);
        editor.putInt("ALERTTXTCLR", 0xFF000000);
        editor.putInt("ALERTBTNCLR", 0xFF1198E6);
        editor.putInt("ALERTICCLR", 0xFF000000);
        editor.putInt("ALERTTHEME", R.style.AlertDialogStyle);
        editor.putInt("ALERTBKCLR", 0xFFFFFFFF);
        editor.putInt("DRAWERCLR", 0xFFFFFF);

        editor.putInt("BACKALPHAWALL", 50);

        editor.putBoolean("CARDBKGRND", false);
        editor.putInt("CARDBKGRNDCLR", 0xFFFFFFFF);

        editor.putInt("APPSCOLR", 0xFFFFFFFF);
        editor.putBoolean("SHOWSTATUS", true);
        editor.putBoolean("VIBRATEPATTERN", false);

        editor.putInt("ICONCOLR", 0xFF000000);
        editor.putBoolean("CUSTOMHDRAWER", false);

        editor.putBoolean("HIDEDOPENGEST", true);
        editor.putBoolean("HIDEDOPENSWIPE", true);
        editor.putBoolean("HIDEDSHOWWIDGET", false);

        editor.putBoolean("SHOWMENUBAR", true);
        editor.putBoolean("SWIPEDOWNTOCLOSEDRWER", true);
        editor.putBoolean("FASTSCROLLVERTICAL", true);

        editor.putInt("HOMEANIM", 1);
        editor.putInt("VIEWSTYLE", 0);
        editor.putInt("PAGEANIM", 0);
        editor.putInt("MAINHOMEPAGE", 0);

        editor.putBoolean("ANIMATION", true);
        editor.putBoolean("HOMEFULLGESTURE", true);

        editor.putBoolean("SWIPE_ONE_FINGER", true);
        editor.putBoolean("SWIPE_TWO_FINGER", true);
        editor.putBoolean("ADDED_VALUES", true);
        editor.putBoolean("ADDNEWAPPSTOHOME", true);

        editor.putBoolean("ADAPTIVE", true);

        editor.putInt("DEF_LOCKERBKCLR", -32768);
        // Committed before the helpers below, because setDockLayout reads ISNAVINDISP, and
        // saveHomeLayout and initDialerAndBadgePrefs read NAVHEIGHT, STATUSHEIGHT and the image
        // heights written above.
        editor.commit();

        // The order matters: saveHomeLayout takes the dock height off the page, so setDockLayout
        // must have stored DOCKHEIGHT first.
        setDockLayout();
        saveHomeLayout();
        initDialerAndBadgePrefs();

        // Seed rows for the owner and security tables, which were emptied at the start of this
        // method.
        String q = "INSERT INTO locked VALUES(0);";
        aDB.getOwnerDb().execSQL(q);

        q = "INSERT INTO owner VALUES(0);";
        aDB.getOwnerDb().execSQL(q);

        q = "INSERT INTO passwordpattern VALUES(0,0);";
        aDB.getSecurityDb().execSQL(q);

        // Recomputed from the same inputs, so the theme row carries the same margin as LOCKBOTTOM.
        dockMargin = (navheight + dpToPx(5 * 2));
        q = "INSERT INTO theme VALUES(1,0," + dockMargin + ");";
        aDB.getSecurityDb().execSQL(q);

        // Statusheight to database...
        ContentValues cv = new ContentValues();
        cv.put("name", "statusHeight");
        cv.put("value", statusheight);
        aDB.getSecurityDb().insert("augutils", null, cv);

        q = "INSERT INTO augutils VALUES('defaultLockerBk','-32768');";
        aDB.getSecurityDb().execSQL(q);

        // Dock slots 0 to 4 are filled from one reused ItemInfo. A slot is added only when its
        // activity exists, so missing apps leave gaps at fixed x positions rather than shifting
        // the later entries.
        ItemInfo dockItem = new ItemInfo();
        dockItem.setPageId(-1);
        dockItem.setY(0);
        dockItem.setX(0);
        dockItem.setSpanX(1);
        dockItem.setSpanY(1);
        dockItem.setPackageName("com.google.android.gm");
        dockItem.setClassName("com.google.android.gm.ConversationListActivityGmail");
        dockItem.setTitle(ls.getBracketMarker());
        dockItem.setIntentUri(null);
        dockItem.setCustomIcon(null);

        if (isActivityInstalled(dockItem.getPackageName(), dockItem.getClassName())) {
            AppActions actions = AppActions.INSTANCE;
            actions.addItem(dockItem);
        }

        dockItem.setX(1);
        dockItem.setId(0);
        dockItem.setPackageName("com.google.android.apps.maps");
        dockItem.setClassName("com.google.android.maps.MapsActivity");
        dockItem.setTitle(ls.getBracketMarker());
        if (isActivityInstalled(dockItem.getPackageName(), dockItem.getClassName())) {
            AppActions actions = AppActions.INSTANCE;
            actions.addItem(dockItem);
        }

        dockItem.setX(2);
        dockItem.setId(0);
        dockItem.setPackageName("com.android.vending");
        dockItem.setClassName("com.android.vending.AssetBrowserActivity");
        dockItem.setTitle(ls.getBracketMarker());
        if (isActivityInstalled(dockItem.getPackageName(), dockItem.getClassName())) {
            AppActions actions = AppActions.INSTANCE;
            actions.addItem(dockItem);
        }

        // Slots 3 and 4 prefer the default SMS and dialer apps' launch activities, otherwise fixed
        // packages. A null launch intent throws inside this try, which also skips every remaining
        // slot.
        try {
            if (ls.getPrefs().getString("DEFAULTMESSAGE", null) != null) {
                dockItem.setX(3);
                dockItem.setId(0);
                dockItem.setPackageName(ls.getPrefs().getString("DEFAULTMESSAGE", null));
                PackageManager mPM = context.getPackageManager();
                Intent launchIntent = mPM.getLaunchIntentForPackage(ls.getPrefs().getString("DEFAULTMESSAGE", null));
                ComponentName cn = launchIntent.getComponent();
                dockItem.setClassName(cn.getClassName());
            } else {
                dockItem.setX(3);
                dockItem.setId(0);
                dockItem.setPackageName("com.google.android.googlequicksearchbox");
                dockItem.setClassName("com.google.android.googlequicksearchbox.SearchActivity");
            }
            dockItem.setTitle(ls.getBracketMarker());
            if (isActivityInstalled(dockItem.getPackageName(), dockItem.getClassName())) {
                AppActions actions = AppActions.INSTANCE;
                actions.addItem(dockItem);
            }

            if (ls.getPrefs().getString("DEFAULTDIALLER", null) != null) {
                dockItem.setX(4);
                dockItem.setId(0);
                dockItem.setPackageName(ls.getPrefs().getString("DEFAULTDIALLER", null));
                PackageManager mPM = context.getPackageManager();
                Intent launchIntent = mPM.getLaunchIntentForPackage(ls.getPrefs().getString("DEFAULTDIALLER", null));
                ComponentName cn = launchIntent.getComponent();
                dockItem.setClassName(cn.getClassName());
            } else {
                dockItem.setX(4);
                dockItem.setId(0);
                dockItem.setPackageName("com.google.android.youtube");
                dockItem.setClassName("com.google.android.youtube.app.honeycomb.Shell$HomeActivity");
            }
            dockItem.setTitle(ls.getBracketMarker());
            if (isActivityInstalled(dockItem.getPackageName(), dockItem.getClassName())) {
                AppActions actions = AppActions.INSTANCE;
                actions.addItem(dockItem);
            }
        } catch (Exception ignored) {
        }

        // Seeds the four default gestures in preferences and in the swipe table. DoubleLongSwipe
        // is set here, so the one-time gesture insert in upgrade does not run after a fresh setup.
        ls.getPrefs().edit()
                .putString("longclickcna", "g.app.gl.al.OPTIONS")
                .putString("longclick", context.getString(R.string.Options))
                .putString("swipeupcna", "g.app.gl.al.HomeActivity.AllApps")
                .putString("swipeup", context.getString(R.string.AllApps))
                .putString("swipeleftcna", "g.app.gl.al.SWIPEPAGETOLEFT")
                .putString("swipeleft", context.getString(R.string.RightHomePage))
                .putString("swiperightcna", "g.app.gl.al.SWIPEPAGETORIGHT")
                .putString("swiperight", context.getString(R.string.LeftHomePage))
                .putBoolean("DoubleLongSwipe", true)
                .commit();

        q = "INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');";
        aDB.getSwipeDb().execSQL(q);

        q = "INSERT INTO swipe VALUES('swipeup','g.app.gl.al','g.app.gl.al.HomeActivity.AllApps');";
        aDB.getSwipeDb().execSQL(q);

        q = "INSERT INTO swipe VALUES('swipeleft','g.app.gl.al','g.app.gl.al.SWIPEPAGETOLEFT');";
        aDB.getSwipeDb().execSQL(q);

        q = "INSERT INTO swipe VALUES('swiperight','g.app.gl.al','g.app.gl.al.SWIPEPAGETORIGHT');";
        aDB.getSwipeDb().execSQL(q);

        HomeActivity.Companion.setGesture();

        AppActions.INSTANCE.refresh();
        // Runs after passwordpattern has been reseeded and passwordhide left as it is; it also
        // adds a fingerprint row to augutils, which was emptied at the start.
        initSecurityPrefs();
        addSelfToLockedApps();
    }

    // Grid size from the screen size in millimetres
    private final int[] computeGridSize() {
        // applyDimension with the millimetre unit gives pixels per millimetre. For example, at 400
        // dpi (about 15.75 px/mm), a 1080x2340 screen measures 68 by 148 mm, which gives 6 rows
        // and 4 columns.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, metrics);
        int screenHeightMm = (int) (screenHeight / mm);
        int screenWidthMm = (int) (screenWidth / mm);
        int rows = screenHeightMm <= 80 ? 4 :
                screenHeightMm <= 110 ? 5 :
                        screenHeightMm <= 150 ? 6 :
                                screenHeightMm <= 180 ? 7 : 8;
        int cols = screenWidthMm <= 50 ? 3 :
                screenWidthMm <= 70 ? 4 :
                        screenWidthMm <= 90 ? 5 :
                                screenWidthMm <= 110 ? 6 : 7;
        return new int[]{rows, cols};
    }

    private boolean checkNeedsSetup() {
        LauncherState ls = LauncherState.INSTANCE;
        // -10 marks a missing value. A stored STATUSHEIGHT means an older setup ran, so setup
        // flags are taken from the row count in the older database's createla table and no new
        // defaults are needed.
        int statusHeight = ls.getPrefs().getInt("STATUSHEIGHT", -10);
        if (statusHeight >= 0) {
            SharedPreferences.Editor editor = ls.getPrefs().edit();
            SQLiteDatabase createDb = context.openOrCreateDatabase("CreateDB", 0, null);
            Cursor cursor = createDb.rawQuery("SELECT * FROM createla", null);
            int rowCount = cursor.getCount();
            cursor.close();
            createDb.close();
            // A row count above 0 marks defaults as added, and above 1 marks gestures as added
            // too.
            editor.putBoolean("ADDED_VALUES", rowCount > 0);
            editor.putBoolean("ADDED_GESTURES", rowCount > 1);
            editor.commit();
            return false;
        }
        return true;
    }

    private final void setDockLayout() {
        LauncherState ls = LauncherState.INSTANCE;
        SharedPreferences.Editor editor = ls.getPrefs().edit();

        // The dock starts at 75dp with the image taking 6/10 of it, and the text fitted to the
        // rest. For example, at 2px per dp that is 150px, an image of 15 * 6 = 90, and text fitted
        // to 60.
        int maxHeight = dpToPx(75);
        int imgSize = (maxHeight / 10) * 6;
        int dockItems = ls.getPrefs().getInt("DOCKITEMSNO", 4);
        // The stored item count is raised by one and written back below, so every call increases
        // DOCKITEMSNO again; for example, the default 4 becomes 5.
        dockItems = dockItems + 1;

        int mSize = fitTextSize(maxHeight - imgSize);
        int dockItemWidth = dpToPx(10 * 8);
        int[] dockResult = GridCalculator.INSTANCE.computeDockSizes(
                screenWidth, dockItems, dockItemWidth, imgSize);
        int sTextSize = dockResult[2];
        imgSize = dockResult[3];
        int txtHeight = dockResult[4];
        int txtWidth = dockResult[5];
        if (sTextSize > mSize)
            sTextSize = mSize;
        editor.putInt("DOCKTXTHEIGHT", txtHeight);
        editor.putInt("DOCKIMGHEIGHT", imgSize);
        editor.putInt("DOCKIMGHEIGHTCURRENT", imgSize);
        editor.putInt("DOCKTXTSIZE", sTextSize);

        // Dock height is text height plus image height plus 10dp, and the corner radius below is a
        // quarter of it. For example, (40 + 90 + 20) / 4 = 37.
        int dockHeight = (txtHeight + imgSize + dpToPx(5 * 2));
        editor.putInt("DOCKHEIGHT", dockHeight);
        editor.putInt("DOCKTXTSIZECURRENT", sTextSize);
        editor.putInt("DOCKTXTWIDTH", txtWidth);
        editor.putInt("DOCKTXTCLR", 0xFFFFFFFF);

        int curve = dockHeight / 4;
        int strokeWidth = dpToPx(1);

        // Rounded, margined dock background with translucent stroke and fill. Whether the
        // navigation bar area is drawn follows ISNAVINDISP.
        editor.putInt("DOCKBKstrokesize", strokeWidth)
                .putInt("DOCKBKrighttop", curve)
                .putInt("DOCKBKrightbottom", curve)
                .putInt("DOCKBKlefttop", curve)
                .putInt("DOCKBKleftbottom", curve)
                .putInt("DOCKBKstrokeclr", 0x40000000)
                .putInt("DOCKBKbkclr", 0x40FFFFFF)
                .putBoolean("DOCKBKmtop", true)
                .putBoolean("DOCKBKmbottom", true)
                .putBoolean("DOCKBKmright", true)
                .putBoolean("DOCKBKmleft", true)
                .putBoolean("DOCKBKdrawnavbar", isNavBarDisplayed());
        editor.putInt("DOCKITEMSNO", dockItems);

        editor.commit();
    }

    /**
     * Rounds up, so any fractional pixel counts as a whole one. For example, 5dp at 1.5 density
     * gives 7.5, returned as 8.
     */
    private final int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Unlike dpToPx, this truncates. For example, 10sp at a scaled density of 2.625 gives 26.25,
     * returned as 26.
     */
    private final int spToPx(int sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }

    private final int getStatusBarHeight() {
        Resources res = context.getResources();
        // Uses the platform's own dimension when it exists. Otherwise it falls back to 24dp from
        // API 23 or 25dp below, rounded up with the display density.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        float density = res.getDisplayMetrics().density;
        int Height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Height = 24;
        } else {
            Height = 25;
        }
        return (int) Math.ceil(Height * density);
    }

    private final void migrateExternalFilesIfNeeded() {
        LauncherState ls = LauncherState.INSTANCE;
        // Keeps retrying the external file move until moveExternalFolderFiles records completion.
        if (!ls.getPrefs().getBoolean("addExistingFilesToNewStorage", false)) {
            moveExternalFiles();
        }
    }

    private final void setFingerprintPrefs() {
        // Below M the sensor is reported absent. From M to before P it depends on detected
        // hardware, and from P on on the fingerprint feature and detected hardware. Every call
        // inserts another 'finger' row into augutils.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LauncherState ls = LauncherState.INSTANCE;
            ls.getPrefs().edit()
                    .putBoolean("FINGER_SENSOR_AVAILABLE", false)
                    .putBoolean("FINGER_LOCK", false)
                    .commit();
            AppDatabase.INSTANCE.getSecurityDb().execSQL("INSERT INTO augutils VALUES('finger','false');");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            FingerprintManager man = getFingerprintManager();
            if (man == null || !man.isHardwareDetected()) {
                LauncherState ls = LauncherState.INSTANCE;
                ls.getPrefs().edit()
                        .putBoolean("FINGER_SENSOR_AVAILABLE", false)
                        .putBoolean("FINGER_LOCK", false)
                        .commit();
                AppDatabase.INSTANCE.getSecurityDb().execSQL("INSERT INTO augutils VALUES('finger','false');");
            } else {
                LauncherState ls = LauncherState.INSTANCE;
                ls.getPrefs().edit()
                        .putBoolean("FINGER_SENSOR_AVAILABLE", true)
                        .putBoolean("FINGER_LOCK", true)
                        .commit();
                AppDatabase.INSTANCE.getSecurityDb().execSQL("INSERT INTO augutils VALUES('finger','true');");
            }
        } else {
            FingerprintManager man = getFingerprintManager();
            boolean sensor = man != null && man.isHardwareDetected();
            LauncherState ls = LauncherState.INSTANCE;
            ls.getPrefs().edit()
                    .putBoolean("FINGER_SENSOR_AVAILABLE", sensor)
                    .putBoolean("FINGER_LOCK", sensor)
                    .commit();
            AppDatabase.INSTANCE.getSecurityDb().execSQL(sensor ? "INSERT INTO augutils VALUES('finger','true');" : "INSERT INTO augutils VALUES('finger','false');");
        }
    }

    /**
     * Returns the current size if set, otherwise falls back to the default key,
     * respecting the visibility flag.
     */
    private final int resolveCurrentSize(final String curKey, final String defKey, final String visKey) {
        LauncherState ls = LauncherState.INSTANCE;
        int current = ls.getPrefs().getInt(curKey, -1);
        // The stored current value is kept only when it was set and the visibility flag is
        // explicitly false; otherwise the default-key value (50 when unset) wins. For example,
        // with TXTSIZECURRENT 12, TXTSIZE 14 and TXTVISIBLE unset, the result is 14.
        if (current == -1 || ls.getPrefs().getBoolean(visKey, true))
            return ls.getPrefs().getInt(defKey, 50);
        return current;
    }

    private final int getDockHeight() {
        LauncherState ls = LauncherState.INSTANCE;
        // Falls back to 80dp when the dock height has not been stored yet.
        return ls.getPrefs().getInt("DOCKHEIGHT", dpToPx(8 * 5 * 2));
    }

    private final FingerprintManager getFingerprintManager() {
        // Exactly at API 23 the service is requested unconditionally. Above it, the service is
        // requested only when the fingerprint feature is declared. Below API 23, and without the
        // feature, the result is null.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            return context.getSystemService(FingerprintManager.class);
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
                return context.getSystemService(FingerprintManager.class);
        }
        return null;
    }

    private final int getNavHeight() {
        LauncherState ls = LauncherState.INSTANCE;
        // The stored height wins. Java evaluates the default argument anyway, so the system
        // dimension is looked up on every call.
        return ls.getPrefs().getInt("NAVHEIGHT", getNavigationBarHeight());
    }

    private final List<String> queryDialerPackages(final Intent intent) {
        List<String> list = new ArrayList<>();
        // Flags of 0 return every matching activity, in the package manager's order, which decides
        // the dialer preference above.
        List<ResolveInfo> resolveInfos =
                context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfos) {
            list.add(info.activityInfo.packageName);
        }
        return list;
    }

    private final int getStatusHeight() {
        LauncherState ls = LauncherState.INSTANCE;
        // Same pattern as getNavHeight: the stored value first, the system dimension as a
        // fallback.
        return ls.getPrefs().getInt("STATUSHEIGHT", getStatusBarHeight());
    }

    private final boolean hasNotch() {
        // A status bar taller than 25dp is treated as a notch. For example, at 2px per dp a 60px
        // status bar exceeds 50 and returns true.
        return getStatusBarHeight() > dpToPx(25);
    }

    private final boolean isNavBarDisplayed() {
        LauncherState ls = LauncherState.INSTANCE;
        // Reads the value populateDefaults stored from isPortraitLayout; false when it was never
        // stored.
        return ls.getPrefs().getBoolean("ISNAVINDISP", false);
    }

    private final void moveFile(File srcDir, File dstDir) throws IOException {
        // An existing target counts as already moved: the source is deleted and nothing is copied.
        File destFile = new File(dstDir, srcDir.getName());
        if (destFile.exists()) {
            srcDir.delete();
            return;
        }
        FileChannel outChannel = null, inChannel = null;
        try {
            // The source is opened first, so one that can't be read as a file (a directory) leaves
            // no empty target behind, which a later run would take as already moved.
            inChannel = new FileInputStream(srcDir).getChannel();
            outChannel = new FileOutputStream(destFile).getChannel();
            // The whole source is transferred from offset 0, and the source is deleted only after
            // that call returns.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
            srcDir.delete();
        } catch (FileNotFoundException e) {
            // A missing or unreadable source is only logged, so the method returns normally. Other
            // IOExceptions propagate to the callers, which swallow them.
            ErrorLogger.INSTANCE.log(e);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    // ------------------------------------------------------------------
    // Sizing helpers (shared)
    // ------------------------------------------------------------------

    private final int getNavigationBarHeight() {
        Resources resources = context.getResources();
        // Returns the platform's navigation bar dimension whether or not a bar is shown, and 0
        // when the dimension is not defined.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private final void setPageIconSizes(int preferredTextSize, int homeWidth, int pageImgHeight) {
        LauncherState ls = LauncherState.INSTANCE;
        // The drawer height left for icons is the screen minus the status bar, the drawer's extra
        // height in dp and the navigation bar.
        int availableHeight = screenHeight - getStatusHeight() - dpToPx(ls.getDrawerExtraHeight()) - getNavHeight();

        int[] result = GridCalculator.INSTANCE.computePageSizes(
                availableHeight, homeWidth,
                ls.getPrefs().getInt("ROWNO", 5),
                ls.getPrefs().getInt("COLUMNNO", 4),
                pageImgHeight);
        // The same indices as the dock result. The computed text size is reduced by 2 and then
        // capped at the preferred size, and the passed image height is replaced by the computed
        // one.
        int sTextSize = result[2] - 2;
        pageImgHeight = result[3];
        int pageTextHeight = result[4];
        int pageTextWidth = result[5];
        if (sTextSize > preferredTextSize)
            sTextSize = preferredTextSize;
        ls.getPrefs().edit()
                .putInt("TXTHEIGHT", pageTextHeight)
                .putInt("TXTWIDTH", pageTextWidth)
                .putInt("IMGHEIGHT", pageImgHeight)
                .putInt("TXTSIZE", sTextSize)
                .commit();
    }

    private final void setFolderSizes(int homeWidth, int preferredTextSize, int imgSize, int cols) {
        // Same pattern as setPageIconSizes but over the folder columns. The commit is immediate,
        // so a caller's editor committed later overrides any folder key it also puts.
        int[] result = GridCalculator.INSTANCE.computeFolderSizes(homeWidth, cols, imgSize);
        int sTextSize = result[2] - 2;
        imgSize = result[3];
        int pageTextHeight = result[4];
        int pageTextWidth = result[5];
        if (sTextSize > preferredTextSize)
            sTextSize = preferredTextSize;
        LauncherState ls = LauncherState.INSTANCE;
        ls.getPrefs().edit()
                .putInt("FOLDERTXTHEIGHT", pageTextHeight)
                .putInt("FOLDERIMGHEIGHT", imgSize)
                .putInt("FOLDERIMGHEIGHTCURRENT", imgSize)
                .putInt("FOLDERTXTSIZE", sTextSize)
                .putInt("FOLDERTXTSIZECURRENT", sTextSize)
                .putInt("FOLDERTXTWIDTH", pageTextWidth)
                .commit();
    }

    private final void setGestureSizes(int preferredTextSize, int imgHeight) {
        int[] result = GridCalculator.INSTANCE.computeGestureSizes(screenWidth, imgHeight);
        // The gesture result supplies its text size at index 1, unlike the other sizing helpers,
        // which read index 2; it is reduced by 2 and capped at the preferred size.
        int textSizeDp = result[1];
        int sTextSize = textSizeDp - 2;
        imgHeight = result[3];
        int gesTxtHeight = result[4];
        if (sTextSize > preferredTextSize)
            sTextSize = preferredTextSize;
        LauncherState ls = LauncherState.INSTANCE;
        ls.getPrefs().edit()
                .putInt("GESTXTHEIGHT", gesTxtHeight)
                .putInt("GESIMGHEIGHT", imgHeight)
                .putInt("GESIMGHEIGHTCURRENT", imgHeight)
                .putInt("GESTXTSIZE", sTextSize)
                .putInt("GESTXTSIZECURRENT", sTextSize)
                .commit();
    }

    private int fitTextSize(int textHeight) {
        // Starts with a pixel text size of half the given height and lowers it one pixel at a time
        // until a padded TextView, measured without constraints, fits that half-height. For
        // example, a height of 60 starts at 30px; if 30px text measures 35px tall, it tries 29, 28
        // and so on until the measured height is at most 30.
        int targetHeight = textHeight / 2;
        int sTextSize = targetHeight;
        TextView textView = new TextView(context);
        textView.setPadding(dpToPx(2 * 2), 0, dpToPx(2 * 2), 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sTextSize);
        textView.measure(0, 0);
        int h = textView.getMeasuredHeight();
        while (targetHeight < h) {
            sTextSize--;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sTextSize);
            textView.measure(0, 0);
            h = textView.getMeasuredHeight();
        }
        return sTextSize;
    }

    private void saveHomeLayout() {
        int[] gridSize = computeGridSize();
        int rows = gridSize[0];
        int cols = gridSize[1];
        int homeWidth = screenWidth;
        // The page height is the screen minus the nav bar, the dock, the status bar and the home's
        // extra height. The dock height is read from preferences, so it must be stored before this
        // runs.
        int pageHeight = screenHeight - getNavHeight() - getDockHeight() - getStatusHeight();
        LauncherState ls = LauncherState.INSTANCE;
        pageHeight -= dpToPx(ls.getHomeExtraHeight());
        // One unit is a tenth of a row after an 8dp allowance. The text is fitted to 3 units and
        // the image hint is 5 units. For example, a 2060px page at 2px per dp with 6 rows gives
        // (2060 - 16) / 6 / 10 = 34, so the text is fitted to 102 and the image hint is 170.
        int unit = (pageHeight - dpToPx(8)) / rows / 10;
        int homeTxtSize = fitTextSize((3 * unit));
        int[] result = GridCalculator.INSTANCE.computeHomeSizes(pageHeight, homeWidth, rows, cols, 5 * unit);
        int sTextSize = result[2];
        int imgSize = result[3];
        int txtHeight = result[4];
        int txtWidth = result[5];
        sTextSize -= 2;
        if (sTextSize > homeTxtSize)
            sTextSize = homeTxtSize;
        // Also sets the home grid size and the default gesture-area placement; HOMEGESPOSITION
        // here is a different key from the HOMEGESPOS removed in migrateLayoutPrefs.
        ls.getPrefs().edit()
                .putInt("HOMETXTHEIGHT", txtHeight)
                .putInt("HOMETXTWIDTH", txtWidth)
                .putInt("HOMEIMGHEIGHT", imgSize)
                .putInt("HOMEIMGHEIGHTCURRENT", imgSize)
                .putInt("HOMECOLUMNNO", cols)
                .putInt("HOMEROWNO", rows)
                .putInt("HOMETXTCLR", 0xFFFFFFFF)
                .putInt("HOMETXTSIZE", sTextSize)
                .putInt("HOMETXTSIZECURRENT", sTextSize)
                .putBoolean("HOMEPAGEINDICATOR", true)
                .putString("HOMEGESPOSITION", "fill")
                .putString("HOMEGESVERTICALSIZE", "smallVertical")
                .putString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
                .putBoolean("HOMEGESONMAINHONLY", false)
                .commit();
    }
}
