/*
 * Tests for editing the home screen, run under Robolectric against the real app database. Each
 * test inserts rows into drag_drop_table, rebuilds the layout, and then drives the views with long
 * clicks, clicks and raw touch events. It checks the result both on screen and in the stored row,
 * which cell reads back as page, x, y and span. item finds a row's view by the id in its ItemInfo
 * tag. The Details shadow records app details launches in a static list, which the @Before method
 * empties before each test.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.dock.ItemInfo;
import app.dock.WorkspaceLayout;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.al.activity.shortcut.PinShortcutRequestReceiver;
import g.app.gl.al.drag.WidgetHost;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import g.app.gl.launcher.WidgetHostView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Editing the home: the item popup, drag and drop, a widget and its resize, pinned shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeEditTest.Details.class)
public class HomeEditTest {
    static final String NOTES = "org.example.notes";

    /** Records the app details screens the launcher opens. */
    @Implements(LauncherApps.class)
    public static class Details extends TestApps.Launches {
        /**
         * Static, so entries from one test would leak into the next without the clear in
         * newProcess.
         */
        static final List<ComponentName> opened = new ArrayList<>();

        /**
         * Replaces the platform call so that opening app details only appends the component,
         * letting tests assert on what the launcher asked to open.
         */
        @Implementation
        protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
            opened.add(component);
        }
    }

    @Before
    public void newProcess() {
        // Resets shared launcher state before any activity is built, so rows and preferences from
        // an earlier test cannot leak in.
        TestApps.newProcess();
        Details.opened.clear();
    }

    static HomeActivity home() {
        // With the MAIN action and HOME category the activity starts the way it does as the home
        // app; setup runs it through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /**
     * Inserts a home item and returns its row id; SQLiteDatabase.insert returns -1 on failure, so
     * a bad insert shows up as id -1. A page of -1 puts the row in the dock, and a widgetId of 0
     * is used for non-widget items.
     */
    static int row(int page, int x, int y, int spanX, String pname, String cname, int widgetId) {
        ContentValues values = new ContentValues();
        values.put("pageid", page);
        values.put("x", x);
        values.put("y", y);
        values.put("spanx", spanX);
        values.put("pname", pname);
        values.put("cname", cname);
        values.put("label", "[!]");
        values.put("widgetid", widgetId);
        return (int) AppDatabase.INSTANCE.getDatabase().insert("drag_drop_table", null, values);
    }

    /** pageid, x, y and spanx of a row. */
    static List<Integer> cell(int id) {
        // Comes back empty when no row has this id, which lets a test assert that an item was
        // deleted, for example after it joins a folder.
        List<Integer> out = new ArrayList<>();
        try (android.database.Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT pageid, x, y, spanx FROM drag_drop_table WHERE id=?", new String[] {String.valueOf(id)})) {
            if (c.moveToFirst()) for (int i = 0; i < 4; i++) out.add(c.getInt(i));
        }
        return out;
    }

    /**
     * Depth-first search that returns the first view in pre-order whose ItemInfo tag has this id,
     * or null if none matches. Views of other tag types are only descended into.
     */
    static View item(View view, int id) {
        if (view.getTag() instanceof ItemInfo && ((ItemInfo) view.getTag()).getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Rows are inserted after the activity is already up, so reloadLayout must follow, and the
     * main looper is idled to run any work the reload posts before the test looks at views.
     */
    static HomeActivity homeWith(Runnable rows) {
        HomeActivity activity = home();
        rows.run();
        activity.reloadLayout();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The coordinates are relative to the target view, because the event goes straight to that
     * view rather than through the activity.
     */
    static void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(event);
    }

    /** A finger presses the item long, carries it so its corner lands on (x, y) and lets go. */
    static void drag(HomeActivity activity, View item, int x, int y) {
        // The finger starts at the item's centre and moves by the offset between the item's
        // top-left corner and (x, y), so the corner ends up on (x, y). For example, an item at
        // (100, 200) of size 70x80 dropped at (240, 280) is pressed at (135, 240) and released at
        // (275, 320).
        int[] at = new int[2];
        item.getLocationOnScreen(at);
        float fx = at[0] + item.getWidth() / 2f;
        float fy = at[1] + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down event goes through the activity so its touch handling sees the finger before
        // the long click starts the drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
        item.performLongClick();
        // A move to the halfway point comes before the final move, so the drag passes through an
        // intermediate position instead of jumping straight to the target. All events share the
        // same timestamp.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fx + (x - at[0]) / 2f, fy + (y - at[1]) / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fx + x - at[0], fy + y - at[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, fx + x - at[0], fy + y - at[1], 0));
        // Runs any work the drop posted, so database writes have happened before the caller reads
        // cell.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLongPressShowsThePopupWhoseButtonsOpenAppInfoAndIconEdit() {
        // The app must be installed for the launcher to resolve the row into a visible item.
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        int[] id = new int[1];
        HomeActivity activity = homeWith(() -> id[0] = row(0, 1, 1, 1, NOTES, NOTES + ".Main", 0));
        View notes = item(activity.findViewById(R.id.home_pages), id[0]);

        notes.performLongClick();
        assertTrue(activity.findViewById(R.id.itemContainer).isShown());
        // In this popup, the button with id remove is the one that opens the app's details screen,
        // as the Details recording shows.
        activity.findViewById(R.id.remove).performClick();
        assertEquals(new ComponentName(NOTES, NOTES + ".Main"), Details.opened.get(0));

        // The popup is opened again because the previous button click closed it.
        notes.performLongClick();
        activity.findViewById(R.id.info).performClick();
        // IconEdit receives the component, the source screen "HOME" and the row id, which are
        // enough to write the new icon back to this row.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("g.app.gl.al.activity.IconEdit", edit.getComponent().getClassName());
        assertEquals(NOTES, edit.getStringExtra("packageName"));
        assertEquals(NOTES + ".Main", edit.getStringExtra("className"));
        assertEquals("HOME", edit.getStringExtra("from"));
        assertEquals(id[0], edit.getIntExtra("id", 0));
    }

    @Test
    public void aDraggedItemTakesTheCellItIsDroppedOnOrJoinsTheFolderThere() {
        // Notes starts at cell (0, 0) and mail at (1, 0) on page 0, so two cells right and one
        // down, at (2, 1), is empty.
        int[] id = new int[2];
        HomeActivity activity = homeWith(() -> {
            id[0] = row(0, 0, 0, 1, NOTES, NOTES + ".Main", 0);
            id[1] = row(0, 1, 0, 1, "org.example.mail", "org.example.mail.Main", 0);
        });
        View page = activity.findViewById(R.id.home_pages);
        View notes = item(page, id[0]);
        int w = notes.getWidth();
        int h = notes.getHeight();
        int[] origin = new int[2];
        notes.getLocationOnScreen(origin);

        // Moving the corner by 2w and h shifts the item two columns and one row, which is why cell
        // (2, 1) is expected below.
        drag(activity, notes, origin[0] + 2 * w, origin[1] + h);
        assertEquals(List.of(0, 2, 1, 1), cell(id[0]));

        View dock = ((ViewGroup) activity.findViewById(R.id.home_dock)).getChildAt(0);
        int[] bar = new int[2];
        dock.getLocationOnScreen(bar);
        // The dock's cell width is read from the same preference the launcher uses, with the same
        // default of 70, so two dock cells right lands in dock slot 2. The dock page is stored as
        // -1.
        int dockCell = LauncherState.INSTANCE.getPrefs().getInt("DOCKTXTWIDTH", 70);
        drag(activity, notes, bar[0] + 2 * dockCell, bar[1]);
        assertEquals(List.of(-1, 2, 0, 1), cell(id[0]));
        assertNotNull(item(dock, id[0]));

        // The folder needs a row in the folder table, here id 5, and a home row whose pname holds
        // that id as text and whose cname is the launcher's folder package.
        AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO folder VALUES (5, 'Work')");
        int folder = row(0, 2, 0, 1, "5", LauncherState.INSTANCE.getFolderPackage(), 0);
        // A small PNG is stored as the folder's current_icon so the folder row has an icon to show
        // when the layout is rebuilt.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AppDatabase.INSTANCE.getDatabase().execSQL("UPDATE drag_drop_table SET current_icon=? WHERE id=?",
                new Object[] {png.toByteArray(), folder});
        activity.reloadLayout();
        // After reloadLayout the old views are replaced, so the dragged item is looked up again,
        // this time inside the dock.
        notes = item(activity.findViewById(R.id.home_dock), id[0]);
        // The origin still points at page cell (0, 0), so this target is cell (2, 0), where the
        // folder sits. Dropping there deletes the item's row, leaves the folder where it was, and
        // adds the app to folderapps under folder 5.
        drag(activity, notes, origin[0] + 2 * w, origin[1]);
        assertEquals(List.of(), cell(id[0]));
        assertEquals(List.of(0, 2, 0, 1), cell(folder));
        try (android.database.Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT pname FROM folderapps WHERE id=5", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(NOTES, c.getString(0));
        }
    }

    @Test
    public void aBoundWidgetShowsAndItsResizerGrowsItByCellsOnlyWhereTheItemsItCoversFindRoom() {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("org.example.clock", "org.example.clock.Clock");
        // Registers widget id 7 as already bound to the clock provider, so the launcher can create
        // a host view for it without asking to bind.
        shadowOf(AppWidgetManager.getInstance(TestApps.context())).addBoundWidget(7, provider);
        int[] id = new int[2];
        List<Integer> apps = new ArrayList<>();
        HomeActivity activity = homeWith(() -> {
            // The widget takes cells 0 and 1 of row 0, and apps fill every other cell. With the
            // default 4 columns and 5 rows that is 2 + 4 × 4 = 18 apps, so the page is full.
            int columns = LauncherState.INSTANCE.getPrefs().getInt("HOMECOLUMNNO", 4);
            int rows = LauncherState.INSTANCE.getPrefs().getInt("HOMEROWNO", 5);
            id[0] = row(0, 0, 0, 2, "org.example.clock", "!org.example.clock.Clock", 7);
            for (int y = 0; y < rows; y++) {
                for (int x = y == 0 ? 2 : 0; x < columns; x++) apps.add(row(0, x, y, 1, NOTES, NOTES + ".Main", 0));
            }
        });
        View widget = item(activity.findViewById(R.id.home_pages), id[0]);
        // The item's view is the WidgetHost, and its first child is the host view bound to widget
        // id 7.
        assertEquals(7, ((WidgetHostView) ((WidgetHost) widget).getChildAt(0)).getAppWidgetId());

        widget.performLongClick();
        // The edit button opens the resizer, which is the last child added to home_root. Its
        // right-edge handle is the view tagged "right".
        activity.findViewById(R.id.edit).performClick();
        ViewGroup root = activity.findViewById(R.id.home_root);
        View right = root.getChildAt(root.getChildCount() - 1).findViewWithTag("right");
        int cell = LauncherState.INSTANCE.getPrefs().getInt("HOMETXTWIDTH", 70);
        // Moving the handle from 2 to 3 cell widths asks for one more column, taking span 2 to 3,
        // which would cover the app at (2, 0).
        touch(right, MotionEvent.ACTION_DOWN, 2 * cell, 10);
        touch(right, MotionEvent.ACTION_MOVE, 3 * cell, 10);
        touch(right, MotionEvent.ACTION_UP, 3 * cell, 10);
        assertEquals("a full page has no room for the app it would cover", List.of(0, 0, 0, 2), cell(id[0]));

        // Deleting the app in the bottom-right cell frees exactly one cell, which is enough to
        // move the app that the wider widget would cover.
        View last = item(root, apps.get(apps.size() - 1));
        ((WorkspaceLayout) last.getParent()).deleteItem((ItemInfo) last.getTag());
        touch(right, MotionEvent.ACTION_DOWN, 2 * cell, 10);
        touch(right, MotionEvent.ACTION_MOVE, 3 * cell, 10);
        touch(right, MotionEvent.ACTION_UP, 3 * cell, 10);
        assertEquals(List.of(0, 0, 0, 3), cell(id[0]));
        // apps.get(0) was the app at (2, 0), and it is expected in the freed last cell at (columns
        // − 1, rows − 1).
        assertEquals(List.of(0, LauncherState.INSTANCE.getPrefs().getInt("HOMECOLUMNNO", 4) - 1,
                LauncherState.INSTANCE.getPrefs().getInt("HOMEROWNO", 5) - 1, 1), cell(apps.get(0)));
    }

    static PinShortcutRequestReceiver pin(String id, String label) {
        // The request stub accepts and hands back a shortcut with an 8x8 bitmap icon and a VIEW
        // intent. That is enough for PinShortcutRequestReceiver to read the label and icon and
        // place the shortcut when place_shortcut is clicked.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(TestApps.context(), id).setShortLabel(label)
                .setIcon(Icon.createWithBitmap(bitmap)).setIntent(new Intent(Intent.ACTION_VIEW)).build();
        IPinItemRequest inner = new IPinItemRequest.Default() {
            @Override public boolean accept(Bundle options) { return true; }
            @Override public ShortcutInfo getShortcutInfo() { return shortcut; }
        };
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                        new LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        // The screen is started with the same action and extra that LauncherApps uses to ask a
        // launcher to confirm a pinned shortcut.
        PinShortcutRequestReceiver screen = Robolectric.buildActivity(PinShortcutRequestReceiver.class, intent).setup().get();
        screen.findViewById(R.id.place_shortcut).performClick();
        // Runs the placement work posted by the click before the caller checks the database or
        // toasts.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void aPinnedShortcutTakesAFreeCellAndShowsOrSaysThereIsNone() {
        HomeActivity activity = homeWith(() -> row(0, 0, 0, 1, NOTES, NOTES + ".Main", 0));
        // After a successful placement the confirm screen finishes itself.
        assertTrue(pin("compose", "Compose").isFinishing());
        int placed;
        try (android.database.Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT id, x, y FROM drag_drop_table WHERE cname='++compose'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of(1, 0), List.of(c.getInt(1), c.getInt(2)));
            placed = c.getInt(0);
        }
        View shown = item(activity.findViewById(R.id.home_pages), placed);
        assertEquals("Compose", ((android.widget.TextView) shown.findViewById(R.id.captionholder)).getText().toString());

        // Notes is widened to 10x10 cells, which covers the whole page, so no free cell is left
        // for the next pin and the failure toast is expected instead of a new row.
        AppDatabase.INSTANCE.getDatabase().execSQL("UPDATE drag_drop_table SET spanx=10, spany=10 WHERE pname=?", new Object[] {NOTES});
        pin("scan", "Scan");
        assertEquals(activity.getString(R.string.failed_insert_shortcut), ShadowToast.getTextOfLatestToast());
    }
}
