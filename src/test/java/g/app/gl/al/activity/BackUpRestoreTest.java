/*
 * Robolectric tests of the BackUpRestore screen, driven end to end through its section picker and
 * document pickers. Each test starts from fresh launcher state, writes rows and prefs, backs up
 * through the picker and a create-document result pointing at a cache file, then reads that file
 * back through an open-document result whose name and size come from a fake cursor. Work that
 * finishes later is awaited by polling with waitFor, and results are read from the shown dialogs,
 * the latest toast, the JSON file and the database.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListView;
import app.dock.AppActions;
import app.dock.ItemInfo;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.AUGApplication;
import g.app.gl.launcher.ContextInitializer;
import g.app.gl.launcher.LauncherState;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackUpRestoreTest {
    /**
     * Section labels as the picker shows them; choose matches rows by these exact strings.
     */
    static final String HOME = "Home screen and dock", SWIPE = "Swipe actions", LOOK = "Look and feel";
    BackUpRestore activity;

    @Before
    public void launcherRan() {
        TestApps.newProcess();
        new ContextInitializer(TestApps.context());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(BackUpRestore.class).setup().get();
    }

    /** What the documents provider tells of a picked file: its name and size. */
    static class Document extends BaseCursor {
        final String name;
        final long size;

        Document(String name, long size) {
            this.name = name;
            this.size = size;
        }

        /**
         * SIZE answers 1 and every other column 0, while getString always gives the name and
         * getLong always the size, whatever the index.
         */
        @Override public int getColumnIndex(String column) { return OpenableColumns.SIZE.equals(column) ? 1 : 0; }
        /**
         * The one row is always there, so the activity reads name and size as present.
         */
        @Override public boolean moveToFirst() { return true; }
        @Override public String getString(int i) { return name; }
        @Override public long getLong(int i) { return size; }
        @Override public void close() {}
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted results get delivered; the final assert fails the test if done never turned true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs count, matched by the exact text of their message.
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }

    /** Ticks the given rows of the section picker and presses OK. */
    static void choose(String... labels) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getCount(); i++) {
                // Every row whose text equals a label is clicked, and a label with no row is
                // skipped without error; a label given twice is clicked twice.
                if (label.equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
            }
        }
        // OK is pressed after all rows, then the looper runs so the picker's answer is handled.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Backs up the sections into file, the create-document picker answered with its Uri. */
    File backup(String... labels) throws Exception {
        File file = new File(activity.getCacheDir(), "b.aug");
        // Opens the section picker; the create-document request only appears once choose has
        // pressed OK.
        activity.backUpData(null);
        choose(labels);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith(".aug"));
        // The result carries a file: Uri, so the backup is written straight into the cache file.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** Opens file, shown by the picker as name with size bytes. */
    void open(File file, String name, long size) {
        activity.restoreData(null);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri uri = Uri.fromFile(file);
        // The fake cursor is set for the Uri before the result arrives, so the activity sees the
        // given name and size rather than the file's own.
        shadowOf(activity.getContentResolver()).setCursor(uri, new Document(name, size));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
    }

    void restore(File file, String... labels) throws Exception {
        open(file, file.getName(), file.length());
        choose(labels);
        // Done once the completion message shows; the test fails if it does not appear within
        // waitFor's limit.
        waitFor(() -> shown(activity.getString(g.app.gl.launcher.R.string.import_exportcompl)));
    }

    static ItemInfo homeItem(String pkg, String cls) {
        ItemInfo item = new ItemInfo();
        item.setPackageName(pkg);
        item.setClassName(cls);
        item.setCellX(1);
        AppActions.INSTANCE.addItem(item);
        return item;
    }

    static String query(String sql) {
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(sql, null)) {
            // The first column of the first row, or null when the query gives no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static void setSwipeAndTheme(String pkg, int theme) {
        // The table is emptied first so each call leaves exactly one swipeleft row; commit writes
        // the prefs before the backup reads them.
        AppDatabase.INSTANCE.getDatabase().delete("swipe", null, null);
        ContentValues row = new ContentValues();
        row.put("type", "swipeleft");
        row.put("pname", pkg);
        AppDatabase.INSTANCE.getDatabase().insert("swipe", null, row);
        LauncherState.INSTANCE.getPrefs().edit().putString("swipeleft", pkg).putInt("THEME", theme).commit();
    }

    @Test
    public void backupWritesTheChosenSectionsOrSaysThereIsNoData() throws Exception {
        // No locker data was set up, so choosing only App locker ends in the no-data message.
        backup("App locker");
        waitFor(() -> shown(activity.getString(g.app.gl.launcher.R.string.no_data_to_backup)));

        homeItem("com.a", "com.a.Main");
        setSwipeAndTheme("com.a", 1);
        File file = backup(HOME, SWIPE, LOOK);
        waitFor(() -> "Backup saved".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Each chosen section is a top-level key holding its table rows under tables and its pref
        // values under prefs.
        assertEquals("com.a", saved.getJSONObject("[HOME]->").getJSONObject("tables")
                .getJSONArray("drag_drop_table").getJSONObject(0).getString("pname"));
        assertEquals("com.a", saved.getJSONObject("[SWIPE]->").getJSONObject("tables")
                .getJSONArray("swipe").getJSONObject(0).getString("pname"));
        assertEquals("com.a", saved.getJSONObject("[SWIPE]->").getJSONObject("prefs").getString("swipeleft"));
        assertEquals(1, saved.getJSONObject("[LOOK-FEEL]->").getJSONObject("prefs").getInt("THEME"));
        // A section that was not chosen leaves no key in the file.
        assertFalse(saved.has("[LOCKER]->"));
    }

    @Test
    public void restoreBringsTheChosenSectionsBack() throws Exception {
        homeItem("com.a", "com.a.Main");
        setSwipeAndTheme("com.a", 1);
        File file = backup(HOME, SWIPE, LOOK);
        // Waits until the backup file has data before the state is changed.
        waitFor(() -> file.length() > 0);

        // The com.a row is deleted and com.b is added, so the group_concat below equals com.a only
        // if the restore replaced the table and left no com.b row.
        AppDatabase.INSTANCE.getDatabase().delete("drag_drop_table", null, null);
        homeItem("com.b", "com.b.Main");
        setSwipeAndTheme("com.b", 2);
        restore(file, HOME, SWIPE);

        assertEquals("com.a", query("SELECT group_concat(pname) FROM drag_drop_table"));
        assertEquals("com.a", query("SELECT pname FROM swipe"));
        assertEquals("com.a", LauncherState.INSTANCE.getPrefs().getString("swipeleft", null));
        // Look and feel was not chosen: it stays as changed.
        assertEquals(2, LauncherState.INSTANCE.getPrefs().getInt("THEME", 0));
    }

    @Test
    public void aWrongBigOrDamagedFileShowsItsError() throws Exception {
        File file = new File(activity.getCacheDir(), "bad.aug");
        // The JSON is cut off: the opening object never closes.
        Files.write(file.toPath(), "{\"version\": 1, \"[HOME]->\"".getBytes(StandardCharsets.UTF_8));
        String notValid = activity.getString(g.app.gl.launcher.R.string.notValidFile);

        // All three opens share the same damaged file and differ only in the reported name and
        // size: a .txt name, a size over 10 MB, and a .aug name.
        open(file, "notes.txt", 30);
        assertTrue(shown(notValid));
        // Clears the shown dialogs so the next check sees only the new message.
        ShadowDialog.reset();
        // 11 times 1048576 is 11534336 bytes, over the 10 MB in the message; the size comes from
        // the cursor, not from the file.
        open(file, "big.aug", 11L * 1048576);
        assertTrue(shown("The file is too large to restore (over 10 MB)."));
        ShadowDialog.reset();
        open(file, "bad.aug", 30);
        assertTrue(shown(notValid));
    }

    @Test
    public void aFileTheProviderCannotReadShowsAnError() {
        // The file was never written, so reading it through the resolver fails and the
        // unknown-error message shows.
        open(new File(activity.getCacheDir(), "gone.aug"), "gone.aug", 30);
        assertTrue(shown(activity.getString(g.app.gl.launcher.R.string.unknownError)));
    }

    @Test
    public void aWidgetThatFailsToBindStillEndsTheRestore() throws Exception {
        // Binding is allowed but no provider is installed; the test passes when restore still
        // reaches the completion message.
        File file = widgetBackup();
        // the widget's app is gone: the bind gives no provider info
        shadowOf(AUGApplication.Companion.getWidgetManager()).setAllowedToBindAppWidgets(true);
        restore(file, HOME);
    }

    @Test
    public void aRestoredWidgetIsBoundAgainAndSavedWithItsNewId() throws Exception {
        File file = widgetBackup();

        AppWidgetManager manager = AUGApplication.Companion.getWidgetManager();
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.w", "com.w.Clock");
        shadowOf(manager).addInstalledProvider(clock);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        // The host hands out 42 at the next allocation, so the saved id moving from 7 to 42 shows
        // the widget was bound again.
        shadowOf(AUGApplication.Companion.getWidgetHost()).setAppWidgetIdToAllocate(42);
        restore(file, HOME);

        // query reads the column as text, hence the string "42".
        assertEquals("42", query("SELECT widgetid FROM drag_drop_table WHERE pname='com.w'"));
        assertNotNull(manager.getAppWidgetInfo(42));
    }

    /** A home backup holding the widget of com.w.Clock, saved under id 7. */
    private File widgetBackup() throws Exception {
        // A widget item keeps its provider class behind the widget provider prefix in the class
        // name.
        ItemInfo widget = homeItem("com.w", LauncherState.INSTANCE.getWidgetProviderPrefix() + "com.w.Clock");
        widget.setWidgetId(7);
        // The id is set after addItem, so updateItem is needed to store it in the row.
        AppActions.INSTANCE.updateItem(widget);
        File file = backup(HOME);
        waitFor(() -> file.length() > 0);
        return file;
    }
}
