/*
 * Robolectric tests of the settings list, the GLsettings preference screens it opens by a "which"
 * extra, the gesture region screen, the libraries dialog and the swipe-up choice. The @Before step
 * points LauncherState at this test's default preferences before anything reads them. Helpers
 * build activities to resumed and click preference rows by their title. The swipe tests combine
 * these with GesturesTest and HomeActivityTest helpers to check that a choice saved in settings
 * changes what the home does on a swipe up.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.LauncherState;
import org.junit.Before;
import org.junit.Test;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The "which" extras in the order of the settings list's first entries; entry WHICH.length
     * opens a dialog, and the entry after it opens the backup screen.
     */
    static final String[] WHICH = {"home_drawer", "home_gest", "dock", "app_drawer", "folder", "look_feel", "swipe"};

    /** LauncherState outlives each test's application: hand it this one's prefs. */
    @Before
    public void freshPrefs() {
        LauncherState.INSTANCE.setPrefs(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static ActivityController<GLsettings> glsettings(String which) {
        return Robolectric.buildActivity(GLsettings.class, new Intent().putExtra("which", which)).setup();
    }

    /** Clicks the row of a preference screen that shows the given title. */
    static void clickRow(AppCompatActivity activity, String title) {
        // Idling first lets the fragment attach and bind its preferences before it is looked up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // Measuring and laying out at 1080 x 1920 makes the RecyclerView create its rows; without
        // a layout getChildCount is 0. Only rows that fit that height are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares with the title's CharSequence, so styled titles still match.
            if (t != null && title.contentEquals(t.getText())) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row with that title fails the test and names the title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void eachSettingsEntryOpensItsScreen() {
        SettingsActivity activity = settings();
        // The settings list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < WHICH.length; i++) {
            list.performItemClick(list, i, i);
            // getNextStartedActivity consumes the intent, so each loop step sees only the start
            // its own click caused.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(GLsettings.class.getName(), next.getComponent().getClassName());
            assertEquals(WHICH[i], next.getStringExtra("which"));
        }
        list.performItemClick(list, WHICH.length, WHICH.length);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        list.performItemClick(list, WHICH.length + 1, WHICH.length + 1);
        assertEquals(BackUpRestore.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void glsettingsScreensSaveTheirPreferences() {
        for (String which : WHICH) {
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) glsettings(which).get()
                    .getSupportFragmentManager().findFragmentById(android.R.id.content);
            // Every screen must inflate at least one preference; the message names the screen that
            // failed.
            assertTrue(which, fragment.getPreferenceScreen().getPreferenceCount() > 0);
        }
        GLsettings dock = glsettings("dock").get();
        clickRow(dock, dock.getString(g.app.gl.launcher.R.string.show_dock));
        // DOCK defaults to true here, so false proves the click on the switch row was saved.
        assertFalse(LauncherState.INSTANCE.getPrefs().getBoolean("DOCK", true));
        clickRow(dock, dock.getString(g.app.gl.launcher.R.string.dock_grid));
        Intent size = shadowOf(dock).getNextStartedActivity();
        // The dock grid row starts an activity with TYPE "dock".
        assertEquals("dock", size.getStringExtra("TYPE"));

        ActivityController<GLsettings> look = glsettings("look_feel");
        clickRow(look.get(), look.get().getString(g.app.gl.launcher.R.string.theme));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // Picks theme entry 1; THEME stores 1, the screen's theme becomes Drk_ArtActivity, and the
        // first broadcast is THEME_CHANGED.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, LauncherState.INSTANCE.getPrefs().getInt("THEME", 0));
        assertEquals(g.app.gl.launcher.R.style.Drk_ArtActivity, (int) shadowOf(look.get()).callGetThemeResId());
        assertEquals("g.app.gl.al.THEME_CHANGED",
                shadowOf(look.get().getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theHomeLongClickOpensSettings() {
        g.app.gl.al.TestApps.newProcess();
        HomeActivity home = HomeActivityTest.home();
        long t = android.os.SystemClock.uptimeMillis();
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 540, 900, 0));
        // Holding the down event for two seconds passes the long-press timeout, and the home's
        // default long-press action starts SettingsActivity.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gestureRegionSavesEachChoice() {
        g.app.gl.al.TestApps.newProcess();
        HomeActivityTest.home();
        ActivityController<GestureRegion> region = Robolectric.buildActivity(GestureRegion.class).setup();
        ShadowLooper.idleMainLooper();
        View options = region.get().findViewById(g.app.gl.launcher.R.id.gestures_region_options);
        // Each option is found by its tag and clicked; the tag is the value saved for its group.
        for (String tag : new String[] {"fill", "largeVertical", "mediumHorizontal"}) options.findViewWithTag(tag).performClick();
        ((View) region.get().findViewById(g.app.gl.launcher.R.id.gestures_main_home_switch).getParent()).performClick();
        // The screen is paused and stopped before the prefs are read, so choices written on
        // leaving are counted too.
        region.pause().stop();
        android.content.SharedPreferences prefs = LauncherState.INSTANCE.getPrefs();
        assertEquals("fill", prefs.getString("HOMEGESPOSITION", null));
        assertEquals("largeVertical", prefs.getString("HOMEGESVERTICALSIZE", null));
        assertEquals("mediumHorizontal", prefs.getString("HOMEGESHORIZONTALSIZE", null));
        assertTrue(prefs.getBoolean("HOMEGESONMAINHONLY", false));

        // A second screen is opened over the saved values and only the position is changed, to
        // "bottom".
        region = Robolectric.buildActivity(GestureRegion.class).setup();
        ShadowLooper.idleMainLooper();
        region.get().findViewById(g.app.gl.launcher.R.id.gestures_region_options).findViewWithTag("bottom").performClick();
        region.pause().stop();
        assertEquals("bottom", prefs.getString("HOMEGESPOSITION", null));
    }

    @Test
    public void theLibrariesDialogListsItsRowsAndOpensOne() {
        SettingsActivity activity = settings();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list, WHICH.length, WHICH.length);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(g.app.gl.launcher.R.id.list);
        // The dialog lists four rows; clicking row 1 with a view fresh from the adapter starts an
        // ACTION_VIEW intent for its web page.
        assertEquals(4, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://github.com/yukuku/ambilwarna", open.getDataString());
    }

    /** The swipe screen with its "Swipe up" row clicked and the option chosen. */
    static GLsettings pickSwipeUp(int option) {
        // Opens the swipe screen, clicks the "Swipe up" row, and picks the option by its label
        // text.
        GLsettings swipe = glsettings("swipe").get();
        clickRow(swipe, swipe.getString(g.app.gl.launcher.R.string.swipe_up));
        GesturesTest.choose(swipe.getString(option));
        return swipe;
    }

    @Test
    @Config(shadows = TestApps.Launches.class)
    public void aSwipePreferencePicksTheAppThatTheHomeSwipeUpLaunches() {
        TestApps.newProcess();
        // Installs an app labelled Notes so the app picker can list it.
        TestApps.install("org.example.notes", "org.example.notes.Main", "Notes");
        HomeActivity home = HomeActivityTest.home();
        pickSwipeUp(g.app.gl.launcher.R.string.gesture_open_app);
        GesturesTest.choose("Notes");
        // The swipe table holds exactly one swipeup row with the chosen package and class; the
        // prefs get the label and the class name under their own keys.
        try (Cursor row = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT pname, cname FROM swipe WHERE type='swipeup'", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("org.example.notes", row.getString(0));
            assertEquals("org.example.notes.Main", row.getString(1));
        }
        assertEquals("Notes", LauncherState.INSTANCE.getPrefs().getString("swipeup", null));
        assertEquals("org.example.notes.Main", LauncherState.INSTANCE.getPrefs().getString("swipeupcna", null));
        HomeActivityTest.swipeUp(home);
        // The swipe launches the app rather than opening the drawer; the Launches shadow records
        // each component started.
        assertFalse(LauncherState.INSTANCE.getDrawerOpen());
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), TestApps.Launches.started.get(0));
    }

    @Test
    public void aSwipePreferencePicksAShortcutThatTheHomeRuns() {
        TestApps.newProcess();
        ComponentName maker = new ComponentName("org.example.notes", "org.example.notes.NewNote");
        TestApps.install(maker.getPackageName(), maker.getClassName(), "New note");
        // The CREATE_SHORTCUT filter makes this activity a shortcut maker the picker can offer.
        shadowOf(TestApps.context().getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        HomeActivity home = HomeActivityTest.home();
        GLsettings swipe = pickSwipeUp(g.app.gl.launcher.R.string.gesture_open_shortcut);
        GesturesTest.choose("New note");
        // Choosing the maker starts it for a result.
        Intent create = shadowOf(swipe).getNextStartedActivityForResult().intent;
        assertEquals(maker, create.getComponent());
        Intent note = new Intent(Intent.ACTION_VIEW, Uri.parse("notes://today"));
        // Returning RESULT_OK with the shortcut intent and name saves it, and the home's swipe up
        // then starts that intent, seen by its data string.
        shadowOf(swipe).receiveResult(create, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, note).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Today"));
        HomeActivityTest.swipeUp(home);
        assertEquals("notes://today", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
