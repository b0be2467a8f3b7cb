package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import app.upgrade.AppDatabase;
import g.app.gl.al.LockInput;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import g.app.gl.launcher.UnreadCountStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's long press: its popup, and the app carried to a page or the dock; an app dropped on an app makes a folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class DrawerDragTest {
    static final String BANK = "org.example.bank";
    static final String MAIL = "org.example.mail";
    static final String NOTES = "org.example.notes";

    @Before
    public void newProcess() {
        TestApps.newProcess();
        TestApps.install(BANK, BANK + ".Main", "Bank");
        TestApps.install(MAIL, MAIL + ".Main", "Mail");
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
    }

    /** The screen point at the middle of a page's or the dock's cell (x, y), laid out at 1080 by 1920. */
    static float[] cellCentre(HomeActivity home, ViewGroup grid, String prefix, int x, int y) {
        LockInput.layout(home.getWindow().getDecorView());
        int[] at = new int[2];
        grid.getLocationOnScreen(at);
        int w = LauncherState.INSTANCE.getPrefs().getInt(prefix + "TXTWIDTH", 70);
        int h = LauncherState.INSTANCE.getPrefs().getInt(prefix + "IMGHEIGHT", 50) + LauncherState.INSTANCE.getPrefs().getInt(prefix + "TXTHEIGHT", 20);
        return new float[] {at[0] + (x + 0.5f) * w, at[1] + (y + 0.5f) * h};
    }

    /** Carries a home item so its middle lands on the point. */
    static void dragTo(HomeActivity home, View item, float[] point) {
        HomeEditTest.drag(home, item, (int) point[0] - item.getWidth() / 2, (int) point[1] - item.getHeight() / 2);
    }

    /** A long press on the drawer's app at position; the finger moves to the point, if one is given, and lets go. */
    static void pressInDrawer(HomeActivity home, int position, float[] to) {
        GridView drawer = home.findViewById(R.id.drawer_grid);
        if (!drawer.isShown()) LookTest.openDrawer(home);
        LockInput.layout(home.getWindow().getDecorView());
        View app = drawer.getChildAt(position);
        int[] at = new int[2];
        app.getLocationOnScreen(at);
        float[] up = {at[0] + app.getWidth() / 2f, at[1] + app.getHeight() / 2f};
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, up[0], up[1], 0));
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, app, position, position);
        LockInput.layout(home.getWindow().getDecorView());
        if (to != null) {
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
            up = to;
        }
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, up[0], up[1], 0));
        ShadowLooper.idleMainLooper();
    }

    /** id, pageid, x and y of the home rows of an app. */
    static List<Integer> rowOf(String cname) {
        List<Integer> out = new ArrayList<>();
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT id, pageid, x, y FROM drag_drop_table WHERE cname=?", new String[] {cname})) {
            while (c.moveToNext()) for (int i = 0; i < 4; i++) out.add(c.getInt(i));
        }
        return out;
    }

    static List<String> folderApps(String id) {
        List<String> out = new ArrayList<>();
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT pname FROM folderapps WHERE id=? ORDER BY position", new String[] {id})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    static List<String> shownInFolder(HomeActivity home) {
        GridView folder = home.findViewById(R.id.folder_grid);
        assertTrue(folder.isShown());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < folder.getAdapter().getCount(); i++) out.add(((AppDetail) folder.getAdapter().getItem(i)).getLabel());
        return out;
    }

    @Test
    public void aDrawerAppDropsOnAFreePageOrDockCellAndItsPopupEditsAndShares() {
        // dock cells narrower than the page's: the app lands in the dock cell under the finger
        HomeActivity home = HomeEditTest.homeWith(() -> LauncherState.INSTANCE.getPrefs().edit().putInt("DOCKTXTWIDTH", 42).commit());
        ViewGroup page = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_pages)).getChildAt(0);
        ViewGroup dock = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_dock)).getChildAt(0);

        pressInDrawer(home, 1, cellCentre(home, page, "HOME", 1, 1));
        assertFalse(LauncherState.INSTANCE.getDrawerOpen());
        List<Integer> mail = rowOf(MAIL + ".Main");
        assertEquals(List.of(0, 1, 1), mail.subList(1, 4));
        assertTrue(HomeEditTest.item(page, mail.get(0)).isShown());

        float[] leftOfCell2 = cellCentre(home, dock, "DOCK", 2, 0);
        leftOfCell2[0] -= 16;
        pressInDrawer(home, 2, leftOfCell2);
        List<Integer> notes = rowOf(NOTES + ".Main");
        assertEquals(List.of(-1, 2, 0), notes.subList(1, 4));
        assertTrue(HomeEditTest.item(dock, notes.get(0)).isShown());

        UnreadCountStore.INSTANCE.setUnreadCount(BANK, 3);
        pressInDrawer(home, 0, null);
        assertTrue(home.findViewById(R.id.dragContainer).isShown());
        assertEquals("3 unread", ((Button) home.findViewById(R.id.badge)).getText().toString());
        // a tap outside the popup, or Back, closes it over the open drawer
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1070, 1900, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1070, 1900, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(home.findViewById(R.id.dragContainer));
        assertTrue(LauncherState.INSTANCE.getDrawerOpen());
        pressInDrawer(home, 0, null);
        home.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(home.findViewById(R.id.dragContainer));
        pressInDrawer(home, 0, null);
        home.findViewById(R.id.dragEdit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(IconEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(BANK, edit.getStringExtra("packageName"));

        pressInDrawer(home, 0, null);
        home.findViewById(R.id.dragShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Bank market://details?id=" + BANK, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(), rowOf(BANK + ".Main"));
    }

    @Test
    public void afterTheFolderReloadsTheHomeADrawerAppDroppedOnTheFreedCellTakesItsOwnRow() {
        int[] id = new int[2];
        HomeActivity home = HomeEditTest.homeWith(() -> {
            id[0] = HomeEditTest.row(0, 1, 1, 1, BANK, BANK + ".Main", 0);
            id[1] = HomeEditTest.row(0, 2, 1, 1, MAIL, MAIL + ".Main", 0);
        });
        ViewGroup page = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_pages)).getChildAt(0);
        float[] bank = cellCentre(home, page, "HOME", 1, 1);
        View mail = HomeEditTest.item(page, id[1]);
        dragTo(home, mail, bank);
        float[] aside = cellCentre(home, page, "HOME", 0, 0);
        View folder = HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]);
        dragTo(home, folder, aside);
        assertEquals(List.of(0, 0, 0), HomeEditTest.cell(id[0]).subList(0, 3));

        pressInDrawer(home, 2, cellCentre(home, page, "HOME", 1, 1));
        assertEquals(List.of(0, 1, 1), rowOf(NOTES + ".Main").subList(1, 4));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(AppDatabase.INSTANCE.getDatabase(), "folder"));
    }

    @Test
    public void anAppDroppedOnAnAppMakesAFolderThatSurvivesARestartAndTakesAThirdApp() {
        int[] id = new int[2];
        HomeActivity home = HomeEditTest.homeWith(() -> {
            id[0] = HomeEditTest.row(0, 0, 0, 1, BANK, BANK + ".Main", 0);
            id[1] = HomeEditTest.row(0, 1, 0, 1, MAIL, MAIL + ".Main", 0);
        });
        View bank = HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]);
        int[] at = new int[2];
        bank.getLocationOnScreen(at);
        HomeEditTest.drag(home, HomeEditTest.item(home.findViewById(R.id.home_pages), id[1]), at[0], at[1]);

        String folderId;
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT id, name FROM folder", null)) {
            assertTrue(c.moveToFirst());
            folderId = c.getString(0);
            assertEquals("Folder", c.getString(1));
        }
        assertEquals(List.of(BANK, MAIL), folderApps(folderId));
        assertEquals(List.of(), HomeEditTest.cell(id[1]));
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery(
                "SELECT pname, cname, length(current_icon) FROM drag_drop_table WHERE id=?", new String[] {"" + id[0]})) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of(folderId, LauncherState.INSTANCE.getFolderPackage()), List.of(c.getString(0), c.getString(1)));
            assertTrue(c.getInt(2) > 0);
        }

        TestApps.newProcess();
        LauncherState.INSTANCE.getDockApps().clear();
        LauncherState.INSTANCE.getDockPages().clear();
        home = HomeEditTest.homeWith(() -> {});
        View folder = HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]);
        assertNotNull(((ImageView) folder.findViewById(R.id.icon1)).getDrawable());
        folder.performClick();
        assertEquals(List.of("Bank", "Mail"), shownInFolder(home));

        home.onBackPressed();
        pressInDrawer(home, 2, cellCentre(home, (ViewGroup) folder.getParent(), "HOME", 0, 0));
        assertEquals(List.of(BANK, MAIL, NOTES), folderApps(folderId));
        assertEquals(List.of(), rowOf(NOTES + ".Main"));

        HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]).performClick();
        LockInput.layout(home.getWindow().getDecorView());
        GridView grid = home.findViewById(R.id.folder_grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        home.findViewById(R.id.dragRemove).performClick();
        assertEquals(List.of(BANK, NOTES), folderApps(folderId));
        assertEquals(List.of("Bank", "Notes"), shownInFolder(home));

        // carried to the dock and on within it, the folder keeps its icon and survives the next start
        home.onBackPressed();
        ViewGroup dock = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_dock)).getChildAt(0);
        for (int x = 3; x <= 4; x++) {
            float[] to = cellCentre(home, dock, "DOCK", x, 0);
            View item = HomeEditTest.item(home.getWindow().getDecorView(), id[0]);
            dragTo(home, item, to);
            assertEquals(List.of(-1, x, 0), HomeEditTest.cell(id[0]).subList(0, 3));
        }
        TestApps.newProcess();
        LauncherState.INSTANCE.getDockApps().clear();
        LauncherState.INSTANCE.getDockPages().clear();
        home = HomeEditTest.homeWith(() -> {});
        assertNotNull(HomeEditTest.item(home.findViewById(R.id.home_dock), id[0]));
    }
}
