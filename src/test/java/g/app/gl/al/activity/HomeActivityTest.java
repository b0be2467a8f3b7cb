/*
 * Robolectric tests of HomeActivity, the launcher's home screen. They cover what a first run
 * writes and docks, launches from the dock, pages and drawer, package, profile and
 * notification-count events, and state kept across a restart. Each test starts a fresh process
 * with three apps, two of them under the Mail and Store packages that the dock is expected to pick
 * up. Views are checked through their TextViews: texts() walks the tree, labels() keeps the
 * visible ones, tap() clicks the first match and drawer() lays the grid out so its cells exist.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import g.app.gl.launcher.UnreadCountStore;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class HomeActivityTest {
    static final String GMAIL = "com.google.android.gm";
    static final String STORE = "com.android.vending";

    @Before
    public void installDockApps() {
        TestApps.newProcess();
        TestApps.install(GMAIL, GMAIL + ".ConversationListActivityGmail", "Mail");
        TestApps.install(STORE, STORE + ".AssetBrowserActivity", "Store");
        TestApps.install("org.example.notes", "org.example.notes.Main", "Notes");
    }

    static HomeActivity home() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static List<TextView> texts(View view, List<TextView> out) {
        // Walks depth-first with the parent before its children, so tap() acts on the first
        // matching text in that order.
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static List<String> labels(View view) {
        List<String> out = new ArrayList<>();
        // Only visible TextViews are kept, so hidden texts never show up as labels.
        for (TextView t : texts(view, new ArrayList<>())) if (t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        return out;
    }

    /** Clicks the item whose label shows the text. */
    static void tap(View root, String label) {
        for (TextView t : texts(root, new ArrayList<>())) {
            if (label.contentEquals(t.getText())) {
                View v = t;
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    static void swipeUp(HomeActivity activity) {
        long t = SystemClock.uptimeMillis();
        // Finger down low, then up by 1100 px within 20 ms: the swipe-up that opens the drawer.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 1500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 540, 1000, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 540, 400, 0));
    }

    static GridView drawer(HomeActivity activity) {
        GridView grid = activity.findViewById(R.id.drawer_grid);
        // Measuring and laying out at 1080 by 1920 creates the grid's child views, which labels()
        // and getChildAt() need.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    static List<String> drawerLabels(HomeActivity activity) {
        return labels(drawer(activity));
    }

    @Test
    public void firstRunWritesDefaultsAndDocksTheInstalledDefaultApps() {
        HomeActivity activity = home();
        // The first run stores the app's version string in the VERSION pref.
        assertEquals(activity.getString(R.string.version), LauncherState.INSTANCE.getPrefs().getString("VERSION", null));
        List<String> dock = labels(activity.findViewById(R.id.home_dock));
        assertTrue(dock.toString(), dock.contains("Mail") && dock.contains("Store"));
        assertFalse(dock.contains("Notes"));
        // The first run leaves a single home page.
        assertEquals("1 / 1", ((TextView) activity.findViewById(R.id.home_indicator)).getText().toString());
    }

    @Test
    public void aTapOnADockOrHomeItemLaunchesItsApp() {
        HomeActivity activity = home();
        tap(activity.findViewById(R.id.home_dock), "Store");
        // Launches are recorded by the TestApps.Launches shadow with component and user; a dock
        // tap runs as the current user.
        assertEquals(new ComponentName(STORE, STORE + ".AssetBrowserActivity"), TestApps.Launches.started.get(0));
        assertEquals(android.os.Process.myUserHandle(), TestApps.Launches.users.get(0));

        // Writes a Notes cell on page 0 at (1,1) straight into the table and reloads. The cell is
        // then found by the app's label, Notes, not by the stored label value.
        AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO drag_drop_table (pageid, x, y, spanx, spany, pname, cname, label)"
                + " VALUES (0, 1, 1, 1, 1, 'org.example.notes', 'org.example.notes.Main', '[!]')");
        activity.reloadLayout();
        tap(activity.findViewById(R.id.home_pages), "Notes");
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), TestApps.Launches.started.get(1));
    }

    @Test
    public void swipeUpOpensTheDrawerWithEveryAppAndATapLaunchesOne() {
        HomeActivity activity = home();
        swipeUp(activity);
        // The swipe opens the drawer with every app, sorted by label. Launching Notes from it
        // closes the drawer again.
        assertTrue(LauncherState.INSTANCE.getDrawerOpen());
        assertEquals(List.of("Mail", "Notes", "Store"), drawerLabels(activity));
        GridView grid = drawer(activity);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), TestApps.Launches.started.get(0));
        assertFalse(LauncherState.INSTANCE.getDrawerOpen());
    }

    @Test
    public void appsComeAndGoWithPackageAndProfileEvents() {
        HomeActivity activity = home();
        Context context = RuntimeEnvironment.getApplication();
        swipeUp(activity);
        assertTrue(drawerLabels(activity).contains("Store"));
        TestApps.uninstall(STORE);
        // After the uninstall and idling, Store is gone from both the dock and the drawer.
        ShadowLooper.idleMainLooper();
        assertFalse(labels(activity.findViewById(R.id.home_dock)).contains("Store"));
        assertFalse(drawerLabels(activity).contains("Store"));

        TestApps.install("org.example.maps", "org.example.maps.Main", "Atlas");
        // The new app appears once LauncherApps reports the package as added.
        shadowOf(context.getSystemService(android.content.pm.LauncherApps.class)).notifyPackageAdded("org.example.maps");
        ShadowLooper.idleMainLooper();
        assertTrue(drawerLabels(activity).contains("Atlas"));

        UserManager users = context.getSystemService(UserManager.class);
        // A work profile with id 10. Its app appears after the profile-added broadcast and
        // launches as that user; removing the user and broadcasting the removal drops it.
        UserHandle work = UserHandle.of(10);
        shadowOf(users).addUserProfile(work);
        TestApps.install("org.example.mail", "org.example.mail.Main", "Work mail", work);
        context.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED).putExtra(Intent.EXTRA_USER, work));
        ShadowLooper.idleMainLooper();
        assertTrue(drawerLabels(activity).contains("Work mail"));
        GridView grid = drawer(activity);
        int at = drawerLabels(activity).indexOf("Work mail");
        grid.performItemClick(grid.getChildAt(at), at, at);
        // The work user is at index 0 because nothing else was launched earlier in this test.
        assertEquals(work, TestApps.Launches.users.get(0));

        users.removeUser(work);
        context.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).putExtra(Intent.EXTRA_USER, work));
        ShadowLooper.idleMainLooper();
        assertFalse(drawerLabels(activity).contains("Work mail"));
    }

    @Test
    public void notificationCountRaisesAndLowersTheBadge() {
        home();
        Context context = RuntimeEnvironment.getApplication();
        // Each count broadcast adds one for the package and each removal takes one away, so two
        // adds and one removal leave 1.
        context.sendBroadcast(new Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", GMAIL));
        context.sendBroadcast(new Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", GMAIL));
        ShadowLooper.idleMainLooper();
        assertEquals(2, UnreadCountStore.INSTANCE.getUnreadCount(GMAIL));
        context.sendBroadcast(new Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("package", GMAIL));
        ShadowLooper.idleMainLooper();
        assertEquals(1, UnreadCountStore.INSTANCE.getUnreadCount(GMAIL));
    }

    @Test
    public void aSecondRunKeepsWhatTheFirstWrote() {
        home();
        // Changes after the first run: Mail's dock row is deleted and the swipe-up action points
        // at another target.
        AppDatabase.INSTANCE.getDatabase().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[] {GMAIL});
        AppDatabase.INSTANCE.getDatabase().execSQL("UPDATE swipe SET cname='g.app.gl.al.OPTIONS' WHERE type='swipeup'");
        // The new process sees the same database. Defaults are not written again, so Mail stays
        // off the dock and a swipe-up no longer opens the drawer.
        TestApps.newProcess();
        HomeActivity second = home();
        List<String> dock = labels(second.findViewById(R.id.home_dock));
        assertTrue(dock.contains("Store"));
        assertFalse(dock.contains("Mail"));
        swipeUp(second);
        assertFalse(LauncherState.INSTANCE.getDrawerOpen());
    }
}
