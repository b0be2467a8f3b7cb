/*
 * Robolectric tests drive the home screen's long press into the settings list, choose "Add widget"
 * and answer the widget picker, then check the saved row in drag_drop_table and the host view on
 * the home pages. pickWidget drives the interface up to the picker's result, and shown reads the
 * stored row back and checks the view that the home shows. The first test covers both binding
 * paths: direct binding, and binding through Android's bind screen. The second test stores a
 * widget row for a provider that was never installed and expects a tap to launch the package's
 * main activity, as recorded by TestApps.Launches.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.al.drag.WidgetHost;
import g.app.gl.launcher.AUGApplication;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import g.app.gl.launcher.WidgetHostView;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** Adding a widget from the settings list that the home's long press opens; a widget whose provider is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class WidgetAddTest {
    /**
     * Used as the picked provider; widget rows store its class name with a "!" prefix in cname.
     */
    static final ComponentName CLOCK = new ComponentName("org.example.clock", "org.example.clock.Clock");

    @Before
    public void newProcess() {
        TestApps.newProcess();
    }

    /** The home's long press opens the settings; their last row, "Add widget", asks the picker for the given id. */
    private static Activity pickWidget(HomeActivity home, int id) {
        // The shadowed host hands out this id next, so the pick intent must carry it.
        shadowOf(AUGApplication.widgetHost).setAppWidgetIdToAllocate(id);
        long t = SystemClock.uptimeMillis();
        // A down event with no following up; idling the looper for two seconds lets the long press
        // fire.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // "Add widget" is expected to be the list's final row.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(settings.getString(R.string.add_widget), list.getAdapter().getItem(last));
        list.performItemClick(list, last, last);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        assertEquals(id, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Answers the pick with CLOCK. Settings then either binds directly or starts the bind
        // screen, depending on setAllowedToBindAppWidgets.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(CLOCK));
        return settings;
    }

    /** pageid, x, y and spanx of the widget with that id, which the home shows. */
    private static List<Integer> shown(HomeActivity home, int id) {
        // Runs posted work first so the row and view exist before the query.
        ShadowLooper.idleMainLooper();
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT id FROM drag_drop_table WHERE widgetid=? AND pname=? AND cname=?",
                new String[] {String.valueOf(id), CLOCK.getPackageName(), "!" + CLOCK.getClassName()})) {
            assertTrue(c.moveToFirst());
            View widget = HomeEditTest.item(home.findViewById(R.id.home_pages), c.getInt(0));
            assertEquals(id, ((WidgetHostView) ((WidgetHost) widget).getChildAt(0)).getAppWidgetId());
            // Returns the layout values that HomeEditTest.cell reads for the found row id.
            return HomeEditTest.cell(c.getInt(0));
        }
    }

    @Test
    public void aPickedWidgetIsBoundSavedOnTheMainPageAndShownOrBoundThroughAndroidsBindScreen() {
        HomeActivity home = HomeEditTest.homeWith(() -> HomeEditTest.row(0, 0, 0, 1, HomeEditTest.NOTES, HomeEditTest.NOTES + ".Main", 0));
        int columns = LauncherState.INSTANCE.getPrefs().getInt("HOMECOLUMNNO", 4);
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = CLOCK;
        // With the default 4 columns and width 70, minWidth is 3 * 70 = 210, so spanx should be 3.
        clock.minWidth = (columns - 1) * LauncherState.INSTANCE.getPrefs().getInt("HOMETXTWIDTH", 70); // all cells after the app's
        clock.minHeight = 1;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestApps.context()));
        widgets.addInstalledProvider(clock);
        widgets.setAllowedToBindAppWidgets(true);

        pickWidget(home, 9);
        // With 4 columns this is [0, 1, 0, 3]: page 0, x 1 beside the app at x 0, row 0.
        assertEquals(List.of(0, 1, 0, columns - 1), shown(home, 9));

        // Binding is now refused, so settings must send Android's bind screen with the id and
        // provider.
        widgets.setAllowedToBindAppWidgets(false);
        Activity settings = pickWidget(home, 10);
        Intent bind = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(10, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(CLOCK, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        shadowOf(settings).receiveResult(bind, Activity.RESULT_OK, new Intent());
        // Row 0 is filled by the app and widget 9, so widget 10 goes to x 0 on row 1.
        assertEquals(List.of(0, 0, 1, columns - 1), shown(home, 10));
    }

    @Test
    public void aTapOnAWidgetWhoseProviderIsGoneLaunchesItsApp() {
        // Gives the package a launchable main activity for the fallback.
        TestApps.install(CLOCK.getPackageName(), CLOCK.getPackageName() + ".Main", "Clock");
        // A one-element array lets the lambda hand back the stored row's id.
        int[] id = new int[1];
        // The row holds widget id 7 for CLOCK, whose provider is never installed here.
        HomeActivity home = HomeEditTest.homeWith(() -> id[0] = HomeEditTest.row(0, 0, 0, 2, CLOCK.getPackageName(), "!" + CLOCK.getClassName(), 7));
        HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]).performClick();
        assertEquals(List.of(new ComponentName(CLOCK.getPackageName(), CLOCK.getPackageName() + ".Main")), TestApps.Launches.started);
    }
}
