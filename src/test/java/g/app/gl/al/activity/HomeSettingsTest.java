/*
 * Tests that the running home applies settings changes once it resumes, under Robolectric. Each
 * test starts a fresh process with Notes installed and keeps a HomeActivity in a controller so it
 * can be paused and resumed around the settings screens. Settings are changed by clicking rows
 * through SettingsTest and LookTest helpers, or by writing preferences directly, and then the
 * home's views, the drawer, the gesture grid and the window flags are checked. The last test
 * covers the icon on a MessageDialog shown during a restore.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The running home follows its settings once back from them; the gesture settings row; MessageDialog's icon. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
    /**
     * Kept as a controller instead of an activity so tests can pause and resume the home around
     * settings changes.
     */
    ActivityController<HomeActivity> home;

    @Before
    public void homeRuns() {
        TestApps.newProcess();
        TestApps.install(HomeEditTest.NOTES, HomeEditTest.NOTES + ".Main", "Notes");
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
    }

    @Test
    public void backFromTheSettingsTheDockHidesAndTheBarIconsTurnDark() {
        // The home is paused first so that resuming it afterwards is what has to pick up the new
        // settings.
        home.pause();
        GLsettings dock = SettingsTest.glsettings("dock").get();
        SettingsTest.clickRow(dock, dock.getString(R.string.show_dock));
        // The nav-bar preference is written directly, before the dark navigation icons row is
        // clicked.
        LauncherState.INSTANCE.getPrefs().edit().putBoolean("ISNAVINDISP", true).apply();
        GLsettings look = SettingsTest.glsettings("look_feel").get();
        SettingsTest.clickRow(look, look.getString(R.string.dark_status_icons));
        SettingsTest.clickRow(look, look.getString(R.string.dark_nav_icons));
        home.resume();

        assertEquals(View.GONE, home.get().findViewById(R.id.home_dock).getVisibility());
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Masking with both light flags checks only those two bits, so other system UI flags set
        // by the home do not affect the comparison.
        assertEquals(light, home.get().getWindow().getDecorView().getSystemUiVisibility() & light);
    }

    @Test
    public void withTheHomeLockedADragOrRemoveChangesNothing() {
        GLsettings settings = SettingsTest.glsettings("home_drawer").get();
        // The home is locked before the row exists, so the item is shown by a layout that already
        // sees the lock.
        SettingsTest.clickRow(settings, settings.getString(R.string.lock_home));
        int id = HomeEditTest.row(0, 0, 0, 1, HomeEditTest.NOTES, HomeEditTest.NOTES + ".Main", 0);
        home.get().reloadLayout();
        View notes = HomeEditTest.item(home.get().findViewById(R.id.home_pages), id);
        int[] origin = new int[2];
        notes.getLocationOnScreen(origin);

        // Without the lock this drop would move the item to cell (1, 1). Locked, it must stay at
        // (0, 0).
        HomeEditTest.drag(home.get(), notes, origin[0] + 2 * notes.getWidth(), origin[1] + notes.getHeight());
        assertEquals(List.of(0, 0, 0, 1), HomeEditTest.cell(id));
        notes.performLongClick();
        // The share button is clicked from the item popup, and the row must still be unchanged
        // afterwards.
        home.get().findViewById(R.id.share).performClick();
        assertEquals(List.of(0, 0, 0, 1), HomeEditTest.cell(id));
    }

    @Test
    public void theDrawerShowsTheCardAndTheLabelColourOfTheDrawerSettings() {
        GLsettings settings = SettingsTest.glsettings("app_drawer").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.drawer_card));
        SettingsTest.clickRow(settings, settings.getString(R.string.drawer_grid));
        // Clicking the drawer grid row starts SizeSettings, which is built from the captured
        // intent so it gets the same extras.
        ActivityController<SizeSettings> sizes =
                Robolectric.buildActivity(SizeSettings.class, shadowOf(settings).getNextStartedActivity()).setup();
        sizes.get().findViewById(R.id.textcolorlay).performClick();
        LookTest.pickColour(0xFF112233);
        // The settings activity is taken down fully before the drawer is opened, so the home reads
        // the new values afterwards.
        sizes.pause().stop().destroy();

        LookTest.openDrawer(home.get());
        GridView drawer = home.get().findViewById(R.id.drawer_grid);
        LayerDrawable background = (LayerDrawable) drawer.getBackground();
        // With the card enabled the drawer background is a LayerDrawable of three layers, and the
        // one at index 2 is expected fully opaque, at alpha 255.
        assertEquals(3, background.getNumberOfLayers());
        assertEquals(255, background.getDrawable(2).getAlpha());
        // The grid is laid out so that it has child views whose label colour can be read.
        LookTest.layout(drawer);
        assertEquals(0xFF112233, ((TextView) drawer.getChildAt(0).findViewById(R.id.drawer_label)).getCurrentTextColor());
    }

    @Test
    public void theGestureListShowsTheColumnsAndBackgroundOfTheGestureGridSettings() {
        GLsettings settings = SettingsTest.glsettings("home_gest").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.gesture_grid));
        ActivityController<SizeSettings> sizes =
                Robolectric.buildActivity(SizeSettings.class, shadowOf(settings).getNextStartedActivity()).setup();
        sizes.get().findViewById(R.id.textviewOwn1).performClick();
        AlertDialog grid = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) grid.findViewById(R.id.hpicker)).getChildAt(2).performClick();
        grid.cancel();
        ShadowLooper.idleMainLooper();
        sizes.get().findViewById(R.id.textviewTop1Own).performClick();
        // The colour has alpha 0x80, so the test also checks that the background keeps a
        // translucent alpha.
        LookTest.pickColour(0x80445566);
        sizes.pause().stop().destroy();

        GestureHomeList list = GesturesTest.openList().get();
        GridView gestures = list.findViewById(R.id.gesture_grid);
        assertEquals(3, gestures.getNumColumns());
        assertEquals(0x80445566, ((ColorDrawable) gestures.getBackground()).getColor());
    }

    @Test
    public void theHomeGesturesRowOpensWithTheGestureSettingsInView() {
        SettingsActivity activity = SettingsTest.settings();
        ListView rows = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 of the top settings list is the home gestures row, and clicking it starts
        // GLsettings.
        rows.performItemClick(rows, 1, 1);
        GLsettings settings = Robolectric.buildActivity(GLsettings.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The RecyclerView only creates its rows once it is measured and laid out. The first row
        // created must then be the gestures title, so the list opened scrolled to that section.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 600);
        assertEquals(settings.getString(R.string.gestures_home),
                ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void aMessageDialogShowsItsIcon() throws Exception {
        BackUpRestore backup = Robolectric.buildActivity(BackUpRestore.class).setup().get();
        // With a null argument, restoreData starts a document picker for a result. Its intent is
        // captured so the result can be fed back.
        backup.restoreData(null);
        Intent open = shadowOf(backup).getNextStartedActivityForResult().intent;
        File file = new File(backup.getCacheDir(), "notes.txt");
        // A 30-byte file is written, and the content resolver is given a cursor reporting the same
        // name and size, so the restore flow can read the picked document's metadata.
        java.nio.file.Files.write(file.toPath(), new byte[30]);
        Uri uri = Uri.fromFile(file);
        shadowOf(backup.getContentResolver()).setCursor(uri, new BackUpRestoreTest.Document("notes.txt", 30));
        shadowOf(backup).receiveResult(open, android.app.Activity.RESULT_OK, new Intent().setData(uri));

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The icon is the start compound drawable of the dialog's message text.
        assertNotNull(message.getCompoundDrawablesRelative()[0]);
    }
}
