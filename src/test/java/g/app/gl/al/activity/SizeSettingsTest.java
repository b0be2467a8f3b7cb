/*
 * Robolectric tests of SizeSettings, the screen that edits icon and text size, label and icon
 * visibility, text colour and grid columns for the TYPE passed in its intent. A home activity is
 * started before each test and the prefs are taken from LauncherState, so saved values are read
 * where the launcher reads them. slide moves a seek bar and returns the value it is expected to
 * save. pageItems counts views on the home's first page, so the grid change can be seen on the
 * home once SizeSettings is destroyed.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import app.dock.AppActions;
import app.dock.ItemInfo;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SizeSettingsTest {
    /**
     * Set again before each test by homeRuns.
     */
    HomeActivity home;
    SharedPreferences prefs;

    @Before
    public void homeRuns() {
        TestApps.newProcess();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        prefs = LauncherState.INSTANCE.getPrefs();
    }

    /** SizeSettings as a settings row starts it. */
    static ActivityController<SizeSettings> open(String type) {
        return Robolectric.buildActivity(SizeSettings.class, new Intent().putExtra("TYPE", type)).setup();
    }

    /** Drags the slider to progress and lets go; returns the size it stands for. */
    static int slide(SizeSettings activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // make the screen save as it would on release.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The expected size is progress plus the bar's max; with a max of 10, progress 3 gives 13.
        return bar.getProgress() + bar.getMax();
    }

    int pageItems() {
        // Returns 0 when home_pages has no page, otherwise the child count of the first page.
        return ((ViewGroup) home.findViewById(R.id.home_pages)).getChildCount() == 0 ? 0
                : ((ViewGroup) ((ViewGroup) home.findViewById(R.id.home_pages)).getChildAt(0)).getChildCount();
    }

    @Test
    public void homeSizesColourAndGridAreSavedAndTheHomeFollows() {
        // The item is placed at cellX equal to the column count, one column past the grid, so the
        // home shows it only once a column is added.
        int columns = prefs.getInt("HOMECOLUMNNO", 0);
        ItemInfo nextColumn = new ItemInfo();
        nextColumn.setPackageName("com.a");
        nextColumn.setClassName("com.a.Main");
        nextColumn.setCellX(columns);
        AppActions.INSTANCE.addItem(nextColumn);
        // Reloads so shown counts the first page without the new item.
        home.reloadLayout();
        int shown = pageItems();

        ActivityController<SizeSettings> controller = open("home");
        SizeSettings sizes = controller.get();
        assertEquals(slide(sizes, R.id.seekbar_icon, 3), prefs.getInt("HOMEIMGHEIGHT", 0));
        assertEquals(slide(sizes, R.id.seekbar_text, 2), prefs.getInt("HOMETXTSIZE", 0));

        CompoundButton text = sizes.findViewById(R.id.txtSwitch), icon = sizes.findViewById(R.id.imgSwitch);
        text.setChecked(false);
        assertFalse(prefs.getBoolean("HOMETXTVISIBLE", true));
        icon.setChecked(false);
        // Turning the icon off while the text is off turns the text back on, so at least one of
        // the two stays visible.
        assertTrue("one stays on", text.isChecked());
        assertTrue(prefs.getBoolean("HOMETXTVISIBLE", false));
        assertFalse(prefs.getBoolean("HOMEIMGVISIBLE", true));

        sizes.findViewById(R.id.textcolorlay).performClick();
        AlertDialog colour = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) shadowOf(colour).getView()).getChildAt(2)).setProgress(0);
        colour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF00FFFF, prefs.getInt("HOMETXTCLR", 0));

        sizes.findViewById(R.id.textviewOwn1).performClick();
        AlertDialog grid = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) grid.findViewById(R.id.hpicker)).getChildAt(2).performClick();
        grid.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(columns + 1, prefs.getInt("HOMECOLUMNNO", 0));

        // After the screen is destroyed the home relays its pages, and the item in the new column
        // makes one more view.
        controller.pause().stop().destroy();
        assertEquals("the item in the new column shows", shown + 1, pageItems());
    }

    @Test
    public void eachTypeSavesItsIconSize() {
        // Each pair links a TYPE to the pref key where its icon size is saved.
        String[][] types = {{"dock", "DOCKIMGHEIGHT"}, {"folder", "FOLDERIMGHEIGHT"}, {"view", "IMGHEIGHT"}, {"viewges", "GESIMGHEIGHT"}};
        for (String[] type : types) {
            ActivityController<SizeSettings> controller = open(type[0]);
            assertEquals(type[0], slide(controller.get(), R.id.seekbar_icon, 1), prefs.getInt(type[1], 0));
            controller.pause().stop().destroy();
        }
    }
}
