package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import app.upgrade.AppDatabase;
import com.google.common.collect.Multimap;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.BadgeDrawables;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowLooper;

/** The home's page swipes, the unread badges on its icons, and the apps of a work profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class BadgeProfileTest {
    static final String CHAT = "org.example.chat";
    static final String NOTES = "org.example.notes";
    static final String MAPS = "org.example.maps";
    static final String MAIL = "org.example.mail";
    final Context context = TestApps.context();

    @Before
    public void newProcess() {
        TestApps.newProcess();
        TestApps.install(CHAT, CHAT + ".Main", "Chat");
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        TestApps.install(MAPS, MAPS + ".Main", "Atlas");
    }

    static void sql(String statement) {
        AppDatabase.INSTANCE.getDatabase().execSQL(statement);
    }

    static void dock(int x, String pname, String cname) {
        sql("INSERT INTO drag_drop_table (pageid, x, y, spanx, spany, pname, cname) VALUES (-1, " + x + ", 0, 1, 1, '"
                + pname + "', '" + cname + "')");
    }

    static void swipe(HomeActivity home, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 900, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 900, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 900, 0));
    }

    static String page(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.home_indicator)).getText().toString();
    }

    @Test
    public void theDefaultSwipesShowTheRightPageThenTheLeftOne() {
        HomeActivity home = HomeActivityTest.home();
        sql("INSERT INTO page_table(id) VALUES(1)");
        home.reloadLayout();
        assertEquals("1 / 2", page(home));
        swipe(home, 900, 100);
        assertEquals("2 / 2", page(home));
        swipe(home, 100, 900);
        assertEquals("1 / 2", page(home));
    }

    /** The count the badge over the labelled item's icon shows, 0 for none. */
    static int badge(View root, String label) {
        for (TextView t : HomeActivityTest.texts(root, new ArrayList<>())) {
            if (!label.contentEquals(t.getText())) continue;
            ViewGroup item = (ViewGroup) t.getParent();
            ImageView icon = item.getChildAt(0) instanceof ImageView ? (ImageView) item.getChildAt(0)
                    : (ImageView) ((ViewGroup) item.getChildAt(0)).getChildAt(0);
            return icon.getForeground() == null ? 0 : ((BadgeDrawables.Badge) icon.getForeground()).getCount();
        }
        throw new AssertionError("no item " + label);
    }

    void notify(String action, String pkg, int times) {
        for (int i = 0; i < times; i++) context.sendBroadcast(new Intent(action).putExtra("package", pkg));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationCountsShowOnTheIconsOfTheDockThePagesAndTheDrawer() {
        HomeActivity home = HomeActivityTest.home();
        dock(4, CHAT, CHAT + ".Main");
        sql("INSERT INTO drag_drop_table (pageid, x, y, spanx, spany, pname, cname) VALUES (0, 1, 1, 1, 1, '"
                + NOTES + "', '" + NOTES + ".Main')");
        home.reloadLayout();
        HomeActivityTest.swipeUp(home);
        notify("g.app.gl.al.NOTIFICATION_COUNT", CHAT, 2);
        notify("g.app.gl.al.NOTIFICATION_COUNT", NOTES, 1);
        notify("g.app.gl.al.NOTIFICATION_COUNT", MAPS, 3);
        assertEquals(2, badge(home.findViewById(R.id.home_dock), "Chat"));
        assertEquals(1, badge(home.findViewById(R.id.home_pages), "Notes"));
        assertEquals(3, badge(HomeActivityTest.drawer(home), "Atlas"));

        notify("g.app.gl.al.NOTIFICATION_COUNT_REMOVED", NOTES, 1);
        notify("g.app.gl.al.NOTIFICATION_COUNT_REMOVED", MAPS, 3);
        assertEquals(0, badge(home.findViewById(R.id.home_pages), "Notes"));
        assertEquals(0, badge(HomeActivityTest.drawer(home), "Atlas"));
        assertEquals(2, badge(home.findViewById(R.id.home_dock), "Chat"));
    }

    /** Takes the app away from one user only, and tells the launcher as LauncherApps would. */
    @SuppressWarnings("unchecked")
    static void uninstall(String pkg, UserHandle user) throws ReflectiveOperationException {
        Field field = ShadowLauncherApps.class.getDeclaredField("activityList");
        field.setAccessible(true);
        ((Multimap<UserHandle, LauncherActivityInfo>) field.get(null)).get(user)
                .removeIf(info -> info.getComponentName().getPackageName().equals(pkg));
        LauncherState.INSTANCE.getLauncherCallback().onPackageRemoved(pkg, user);
    }

    @Test
    public void aWorkProfilesRemovalsLeaveTheOwnersAppsAndAHiddenWorkAppLeavesTheDrawer() throws Exception {
        UserManager users = context.getSystemService(UserManager.class);
        UserHandle work = UserHandle.of(10);
        shadowOf(users).addUserProfile(work);
        TestApps.install(NOTES, NOTES + ".Main", "Work notes", work);
        TestApps.install(MAIL, MAIL + ".Main", "Work mail", work);
        TestApps.install(MAPS, MAPS + ".Main", "Work atlas", work);
        HomeActivity home = HomeActivityTest.home();
        String key = "#" + users.getSerialNumberForUser(work) + "$";
        dock(2, NOTES, NOTES + ".Main");
        dock(3, key + NOTES, NOTES + ".Main");
        dock(4, key + MAPS, MAPS + ".Main");
        home.reloadLayout();
        HomeActivityTest.swipeUp(home);

        uninstall(NOTES, work);
        List<String> dock = HomeActivityTest.labels(home.findViewById(R.id.home_dock));
        assertTrue(dock.toString(), dock.contains("Notes") && !dock.contains("Work notes") && dock.contains("Work atlas"));
        List<String> drawer = HomeActivityTest.drawerLabels(home);
        assertTrue(drawer.toString(), drawer.contains("Notes") && !drawer.contains("Work notes"));

        GridView grid = HomeActivityTest.drawer(home);
        int at = drawer.indexOf("Work mail");
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(at), at, at);
        home.findViewById(R.id.dragHide).performClick();
        Robolectric.buildActivity(Hidden.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop().destroy();
        assertFalse(HomeActivityTest.drawerLabels(home).contains("Work mail"));
        // a tap in Hidden opens the work app for its own profile
        GridView hidden = HiddenTest.grid(HiddenTest.hidden(new Intent()).get());
        hidden.performItemClick(hidden.getChildAt(0), 0, 0);
        assertEquals(List.of(work), TestApps.Launches.users);

        users.removeUser(work);
        context.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).putExtra(Intent.EXTRA_USER, work));
        ShadowLooper.idleMainLooper();
        dock = HomeActivityTest.labels(home.findViewById(R.id.home_dock));
        assertTrue(dock.toString(), dock.contains("Notes") && !dock.contains("Work atlas"));
        assertTrue(HomeActivityTest.drawerLabels(home).contains("Atlas"));
        assertEquals("", LauncherState.INSTANCE.getPrefs().getString("USER_PROFILES", null));
    }
}
