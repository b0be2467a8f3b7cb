/*
 * Robolectric tests of the launcher's start-up upgrade. Data left by older versions (the VERSION
 * pref and tables in an older shape) must be kept and shown, a new install must write its
 * defaults, and images on external storage must move into the app's files. Four apps are installed
 * before each test; oldVersion writes old prefs and recreates folderapps without its position
 * column, after which item and app insert home rows. start restarts the process, opens the home
 * and asserts VERSION now equals the current version, and some tests call it twice to check that a
 * second start keeps the result.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.dock.ItemInfo;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A home an older version left (pref VERSION, its tables as UpgradeManager's steps find them) is kept; a new install ends its setup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class UpgradeTest {
    @Before
    public void newProcess() {
        TestApps.newProcess();
        for (String app : new String[] {"Alpha", "Beta", "Gamma", "Delta"}) {
            TestApps.install("org.example." + app, "org.example." + app + ".Main", app);
        }
    }

    /** The database and prefs of an older version: folderapps still without position, which the v<37 step adds. */
    private static SQLiteDatabase oldVersion(String version) {
        // commit writes synchronously, so the database init and the later start see these values.
        PreferenceManager.getDefaultSharedPreferences(TestApps.context()).edit()
                .putString("VERSION", version).putBoolean("ADDED_VALUES", true).commit();
        // init creates the tables first, so folderapps can then be dropped and recreated in its
        // older shape.
        AppDatabase.INSTANCE.init(TestApps.context());
        SQLiteDatabase db = AppDatabase.INSTANCE.getDatabase();
        db.execSQL("DROP TABLE folderapps");
        db.execSQL("CREATE TABLE folderapps(id INTEGER, pname TEXT, cname TEXT)");
        return db;
    }

    private static void item(SQLiteDatabase db, int page, int x, String pname, String cname, String label) {
        // Every row goes in at y 0 on the given page and column.
        db.execSQL("INSERT INTO drag_drop_table(pageid, x, y, pname, cname, label) VALUES(?, ?, 0, ?, ?, ?)",
                new Object[] {page, x, pname, cname, label});
    }

    private static void app(SQLiteDatabase db, int page, int x, String app) {
        item(db, page, x, "org.example." + app, "org.example." + app + ".Main", app);
    }

    /**
     * Returns the first column of each row as strings.
     */
    private static List<String> column(String query) {
        List<String> out = new ArrayList<>();
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(query, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private static HomeActivity start() {
        // A fresh process makes the home run its start-up steps again over the stored data.
        TestApps.newProcess();
        HomeActivity home = HomeActivityTest.home();
        assertEquals(home.getString(R.string.version), LauncherState.INSTANCE.getPrefs().getString("VERSION", null));
        return home;
    }

    @Test
    public void fromVersion25TheHomeItsFolderSwipesAndLocksStay() {
        SQLiteDatabase db = oldVersion("25");
        app(db, 0, 0, "Alpha");
        app(db, 1, 0, "Beta");
        // Page id -1 puts Gamma in the dock, as the home_dock check below shows.
        app(db, -1, 0, "Gamma");
        // A folder item stores the folder id "7" as its package and LauncherState's folder package
        // as its class.
        item(db, 0, 1, "7", LauncherState.INSTANCE.getFolderPackage(), "Tools");
        db.execSQL("INSERT INTO folder VALUES(7, 'Tools')");
        db.execSQL("INSERT INTO folderapps VALUES(7, 'org.example.Gamma', 'org.example.Gamma.Main'), (7, 'org.example.Delta', 'org.example.Delta.Main')");
        db.execSQL("INSERT INTO swipe VALUES('swipeup', 'org.example.Delta', 'org.example.Delta.Main')");
        db.execSQL("INSERT INTO lockedapps VALUES('org.example.Beta')");
        db.execSQL("INSERT INTO passwordhide VALUES(0, '1234')");

        // The first run upgrades the data; the second starts over the upgraded data and must show
        // the same.
        for (int run = 0; run < 2; run++) {
            HomeActivity home = start();
            View pages = home.findViewById(R.id.home_pages);
            // Items on pages 0 and 1 give two pages, with the first one shown.
            assertEquals("1 / 2", ((TextView) home.findViewById(R.id.home_indicator)).getText().toString());
            List<String> shown = HomeActivityTest.labels(pages);
            assertTrue(shown.toString(), shown.containsAll(List.of("Alpha", "Beta", "Tools")));
            assertTrue(HomeActivityTest.labels(home.findViewById(R.id.home_dock)).contains("Gamma"));

            HomeActivityTest.swipeUp(home);
            assertEquals("org.example.Delta", TestApps.Launches.started.get(0).getPackageName());

            // The folder's row id, read by its label, locates its item view on the page, whose tag
            // must have an icon.
            int folderId = Integer.parseInt(column("SELECT id FROM drag_drop_table WHERE label='Tools'").get(0));
            assertNotNull(((ItemInfo) HomeEditTest.item(pages, folderId).getTag()).getIcon());
            HomeActivityTest.tap(pages, "Tools");
            ShadowLooper.idleMainLooper();
            GridView folder = home.findViewById(R.id.folder_grid);
            List<String> apps = new ArrayList<>();
            for (int i = 0; i < folder.getAdapter().getCount(); i++) apps.add(((AppDetail) folder.getAdapter().getItem(i)).getLabel());
            // The folder shows its apps in the order they were inserted.
            assertEquals(List.of("Gamma", "Delta"), apps);

            // lockedapps keeps Beta and also holds the launcher's own package; with the
            // passwordhide row, VALID_PASSWORD is true.
            assertTrue(column("SELECT name FROM lockedapps").containsAll(List.of("org.example.Beta", "g.app.gl.al")));
            assertTrue(LauncherState.INSTANCE.getPrefs().getBoolean("VALID_PASSWORD", false));
        }
    }

    @Test
    public void fromVersion9TheQuickAppsStayInTheDock() {
        SQLiteDatabase db = oldVersion("9");
        // The quick table of version 9; its apps must end up in the dock.
        db.execSQL("CREATE TABLE quick(name TEXT, pname TEXT, cname TEXT)");
        db.execSQL("INSERT INTO quick VALUES('quick1', 'org.example.Alpha', 'org.example.Alpha.Main'), ('quick2', 'org.example.Beta', 'org.example.Beta.Main')");
        for (int run = 0; run < 2; run++) {
            List<String> dock = HomeActivityTest.labels(start().findViewById(R.id.home_dock));
            assertTrue(dock.toString(), dock.containsAll(List.of("Alpha", "Beta")));
        }
    }

    @Test
    public void aNewInstallWritesTheSecurityDefaultsAndLocksTheLauncher() {
        // opened from the app list while a stock home is the default: the launcher locks itself, not that home
        ResolveInfo stock = new ResolveInfo();
        stock.activityInfo = new ActivityInfo();
        stock.activityInfo.packageName = "org.example.stockhome";
        stock.activityInfo.name = "org.example.stockhome.Home";
        shadowOf(TestApps.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), stock);
        start();
        android.content.SharedPreferences prefs = LauncherState.INSTANCE.getPrefs();
        // A new install writes all three security keys.
        assertTrue(prefs.contains("VALID_PASSWORD") && prefs.contains("FINGER_LOCK") && prefs.contains("FINGER_SENSOR_AVAILABLE"));
        assertTrue(prefs.getBoolean("DOCK_DRAG_TO_DRAWER", false));
        // a device without a fingerprint sensor gets no fingerprint lock
        assertFalse(prefs.getBoolean("FINGER_SENSOR_AVAILABLE", true) || prefs.getBoolean("FINGER_LOCK", true));
        // lockedapps then holds only the launcher's own package.
        assertEquals(List.of("g.app.gl.al"), column("SELECT name FROM lockedapps"));
    }

    @Test
    public void theImagesOnExternalStorageMoveIntoTheAppsFiles() throws Exception {
        // The prefs say the current version with both setup flags set, so the external images are
        // the only older data in play.
        PreferenceManager.getDefaultSharedPreferences(TestApps.context()).edit()
                .putString("VERSION", TestApps.context().getString(R.string.version))
                .putBoolean("ADDED_VALUES", true).putBoolean("ADDED_GESTURES", true).commit();
        // With external storage mounted, getExternalFilesDir returns a directory to write into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = TestApps.context().getExternalFilesDir(null);
        // A three-byte image file, and a directory under the other image name.
        Files.write(new File(external, "guestimg").toPath(), new byte[] {1, 2, 3});
        new File(external, "ownerimg").mkdirs();
        start();
        File files = TestApps.context().getFilesDir();
        // The file's bytes arrive unchanged in the app's files directory.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(files, "guestimg").toPath()));
        // a directory in an image's place is no image: no empty one is left in the app's files
        assertFalse(new File(files, "ownerimg").exists());
    }
}
