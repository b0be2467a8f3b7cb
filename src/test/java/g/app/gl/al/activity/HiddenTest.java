/*
 * Robolectric tests of the hidden-apps screen, Hidden, and its links to the home screen and the
 * database. Apps reach the hide table either through the drawer's hide action, which starts Hidden
 * with a TOHIDE extra, or through rows the tests write with sql(). Hidden then lists those apps
 * while the drawer, LauncherState and home pages leave them out. Rows in passwordhide, forgot and
 * forgotans set up the lock and recovery question the screen asks for. hideTable() reads the hide
 * table back as "package/class" strings to check each change.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import app.upgrade.AppDatabase;
import g.app.gl.al.LockInput;
import g.app.gl.al.TestApps;
import g.app.gl.al.pattern.MaterialLockView;
import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class HiddenTest {
    static final String MAIL = "com.example.mail";
    static final String BANK = "com.example.bank";

    @Before
    public void newProcess() {
        installApps();
    }

    /** A fresh launcher process with Mail and Bank installed (the lock tests start from it too). */
    static void installApps() {
        TestApps.newProcess();
        TestApps.install(MAIL, MAIL + ".Main", "Mail");
        TestApps.install(BANK, BANK + ".Main", "Bank");
    }

    /** The home screen, the launcher's host, with its drawer open (a swipe up). */
    static HomeActivity home() {
        // Started with ACTION_MAIN only. The drag from y 1500 up to 400 within 20 ms opens the
        // drawer, which the first test's drawer checks rely on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 1500, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 540, 1000, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 540, 400, 0));
        return home;
    }

    static List<String> labels(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Labels come from the adapter's AppDetail items rather than from views, so the grid
            // needs no layout; a missing adapter gives an empty list.
            out.add(((AppDetail) grid.getAdapter().getItem(i)).getLabel());
        }
        return out;
    }

    static List<String> hideTable() {
        List<String> out = new ArrayList<>();
        try (android.database.Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT name, cla FROM hide", null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "/" + c.getString(1));
        }
        return out;
    }

    static void sql(String statement) {
        // The database is set up first, so rows can be written before any activity exists, as the
        // hidden-screen test does.
        AppDatabase.INSTANCE.init(TestApps.context());
        AppDatabase.INSTANCE.getDatabase().execSQL(statement);
    }

    static ActivityController<Hidden> hidden(Intent intent) {
        ActivityController<Hidden> controller = Robolectric.buildActivity(Hidden.class, intent).setup();
        // Lays out the decor view so the lock and grid views have places before tests draw on or
        // tap them through LockInput.
        LockInput.layout(controller.get().getWindow().getDecorView());
        return controller;
    }

    static GridView grid(Hidden hidden) {
        return hidden.findViewById(R.id.hidden_grid);
    }

    @Test
    public void theDrawersHideActionHidesTheAppAndTheHiddenScreenShowsIt() {
        HomeActivity home = home();
        GridView drawer = home.findViewById(R.id.drawer_grid);
        // Bank is listed before Mail even though Mail was installed first, so Bank is cell 0, the
        // one long-pressed below.
        assertEquals(List.of("Bank", "Mail"), labels(drawer));
        LockInput.layout(home.getWindow().getDecorView());
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getChildAt(0), 0, 0);
        // The hide target does not hide the app itself; it starts Hidden with TOHIDE set.
        home.findViewById(R.id.dragHide).performClick();
        Intent toHide = shadowOf(home).getNextStartedActivity();
        assertTrue(toHide.getBooleanExtra("TOHIDE", false));

        ActivityController<Hidden> hiding = Robolectric.buildActivity(Hidden.class, toHide).setup();
        // Given TOHIDE, Hidden finishes at once. Once its lifecycle has run to destroy, the table
        // holds Bank's row and the drawer has dropped Bank.
        assertTrue(hiding.get().isFinishing());
        hiding.pause().stop().destroy();
        assertEquals(List.of(BANK + "/" + BANK + ".Main"), hideTable());
        assertEquals(List.of("Mail"), labels(drawer));

        // A plain intent lists the hidden app.
        assertEquals(List.of("Bank"), labels(grid(hidden(new Intent()).get())));
    }

    @Test
    public void aPatternOrPinLockGuardsTheHiddenApps() {
        home();
        // This row, type 1 with pass "1235", is entered as a pattern; after the update to type 0
        // below, the lock is typed as a PIN.
        sql("INSERT INTO passwordhide VALUES(1, '1235')");
        Hidden hidden = hidden(new Intent()).get();
        assertNotNull(hidden.findViewById(R.id.lock_view));
        MaterialLockView pattern = LockInput.draw(hidden.getWindow().getDecorView(), "123");
        // A wrong pattern sets the lock view's Wrong display mode and keeps it on screen; the
        // right pattern removes the lock view.
        assertEquals(MaterialLockView.DisplayMode.Wrong, ReflectionHelpers.getField(pattern, "displayMode"));
        assertNotNull(hidden.findViewById(R.id.lock_view));
        LockInput.draw(hidden.getWindow().getDecorView(), "1235");
        assertNull(hidden.findViewById(R.id.lock_view));

        sql("UPDATE passwordhide SET type=0, pass='4321'");
        // A new Hidden is built after the update, and the wrong and right PINs behave as the
        // patterns did.
        hidden = hidden(new Intent()).get();
        LockInput.type(hidden.getWindow().getDecorView(), "4320");
        assertNotNull(hidden.findViewById(R.id.lock_view));
        LockInput.type(hidden.getWindow().getDecorView(), "4321");
        assertNull(hidden.findViewById(R.id.lock_view));
    }

    @Test
    public void theHiddenScreenOpensUnhidesShowsInfoAndUninstalls() {
        // Both apps are hidden, and a home-page widget cell is added for Bank (class prefixed with
        // "!", widget id 7) so the placeholder for a hidden app's widget can be checked.
        sql("INSERT INTO hide VALUES('" + MAIL + "', '" + MAIL + ".Main')");
        sql("INSERT INTO hide VALUES('" + BANK + "', '" + BANK + ".Main')");
        sql("INSERT INTO drag_drop_table (pageid, x, y, spanx, spany, pname, cname, widgetid)"
                + " VALUES (0, 0, 0, 2, 1, '" + BANK + "', '!" + BANK + ".Widget', 7)");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String placeholder = home.getString(R.string.hidden_widget);
        // With both apps hidden, the home pages show the hidden-widget text and LauncherState
        // lists no apps.
        assertTrue(HomeActivityTest.labels(home.findViewById(R.id.home_pages)).contains(placeholder));
        assertEquals(List.of(), LauncherState.INSTANCE.getApps());
        ActivityController<Hidden> controller = hidden(new Intent());
        Hidden hidden = controller.get();
        GridView grid = grid(hidden);
        assertEquals(List.of("Bank", "Mail"), labels(grid));

        // A plain click launches the hidden app.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(new ComponentName(BANK, BANK + ".Main"), TestApps.Launches.started.get(0));

        // A long press starts a selection with Bank, and clicking Mail adds it. Uninstall then
        // starts one ACTION_DELETE per app, with the package as data and Mail's first.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        hidden.findViewById(R.id.selection_uninstall).performClick();
        Intent delete = shadowOf(hidden).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(MAIL, delete.getData().getSchemeSpecificPart());
        assertEquals(BANK, shadowOf(hidden).getNextStartedActivity().getData().getSchemeSpecificPart());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        // Info for the long-pressed Mail opens only Mail's details screen.
        hidden.findViewById(R.id.selection_info).performClick();
        assertEquals(List.of(new ComponentName(MAIL, MAIL + ".Main")), TestApps.Launches.details);

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // Unhiding Bank removes it from both the grid and the table.
        hidden.findViewById(R.id.selection_unhide).performClick();
        assertEquals(List.of("Mail"), labels(grid));
        assertEquals(List.of(MAIL + "/" + MAIL + ".Main"), hideTable());

        // Unhide-all from the overflow menu, once confirmed, empties the table. After Hidden is
        // destroyed, LauncherState holds both apps again and the widget placeholder is gone.
        hidden.findViewById(R.id.hidden_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.hidden_unhide_all));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), hideTable());
        controller.pause().stop().destroy();
        assertEquals(2, LauncherState.INSTANCE.getApps().size());
        assertFalse(HomeActivityTest.labels(home.findViewById(R.id.home_pages)).contains(placeholder));
    }

    @Test
    public void forgotAsksTheRecoveryQuestionAndTheRightAnswerOpensThePasswordSettings() {
        home();
        // A PIN lock, a forgot row of type 0, and the stored answer "Rex".
        sql("INSERT INTO passwordhide VALUES(0, '4321')");
        sql("INSERT INTO forgot VALUES(0, '')");
        sql("INSERT INTO forgotans VALUES('Rex')");
        Hidden hidden = hidden(new Intent()).get();
        // The cancel button opens the recovery dialog, titled with the question_quo1 string for
        // this forgot row.
        hidden.findViewById(R.id.cancelButton).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(hidden.getString(R.string.question_quo1), shadowOf(question).getTitle().toString());
        EditText answer = LockInput.find(question.getWindow().getDecorView(), EditText.class);
        answer.setText("Max");
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong answer leaves the dialog up and starts nothing.
        assertTrue(question.isShowing());
        assertNull(shadowOf(hidden).getNextStartedActivity());

        answer.setText("Rex");
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right answer opens PasswordActivity with forgotted set to "opened", finishes Hidden
        // and dismisses the dialog.
        Intent settings = shadowOf(hidden).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("opened", settings.getStringExtra("forgotted"));
        assertTrue(hidden.isFinishing());
        assertFalse(question.isShowing());
    }
}
