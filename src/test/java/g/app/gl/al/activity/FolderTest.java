package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import app.upgrade.AppDatabase;
import g.app.gl.al.LockInput;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import g.app.gl.launcher.ThemeHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A folder on a home page opens with its apps in their order, in the folder's columns; a long press shows its popup, a tap launches one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class FolderTest {
    @Before
    public void newProcess() {
        TestApps.newProcess();
    }

    @Test
    public void opensItsAppsInOrderAndATapLaunchesOne() {
        TestApps.install("org.example.a", "org.example.a.Main", "Alpha");
        TestApps.install("org.example.b", "org.example.b.Main", "Beta");
        int[] id = new int[1];
        HomeActivity home = HomeEditTest.homeWith(() -> {
            AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO folder VALUES(7, 'Tools')");
            AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO folderapps VALUES(7, 'org.example.a', 'org.example.a.Main', 1)");
            AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO folderapps VALUES(7, 'org.example.b', 'org.example.b.Main', 0)");
            id[0] = HomeEditTest.row(0, 0, 0, 1, "7", LauncherState.INSTANCE.getFolderPackage(), 0);
            AppDatabase.INSTANCE.getDatabase().execSQL("UPDATE drag_drop_table SET current_icon=? WHERE id=?",
                    new Object[] {ThemeHelper.INSTANCE.drawableToPng(new ColorDrawable(0xFF00FF00)), id[0]});
            LauncherState.INSTANCE.getPrefs().edit().putInt("FOLDERCLNNO", 2).apply();
        });

        HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]).performClick();
        ShadowLooper.idleMainLooper();
        GridView folder = home.findViewById(R.id.folder_grid);
        assertTrue(folder.isShown());
        assertEquals(2, folder.getNumColumns());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < folder.getAdapter().getCount(); i++) shown.add(((AppDetail) folder.getAdapter().getItem(i)).getLabel());
        assertEquals(List.of("Beta", "Alpha"), shown);

        // a long press in the open folder shows its popup; the home's long-click action (Settings) is not run
        LockInput.layout(home.getWindow().getDecorView());
        View beta = folder.getChildAt(0);
        int[] at = new int[2];
        beta.getLocationOnScreen(at);
        float x = at[0] + beta.getWidth() / 2f, y = at[1] + beta.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        home.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(home.findViewById(R.id.dragRemove).isShown());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(List.of(), TestApps.Launches.started);

        folder.performItemClick(null, 1, 1);
        assertEquals(new ComponentName("org.example.a", "org.example.a.Main"), TestApps.Launches.started.get(0));
    }

    /** A folder of home items whose icon cannot be read (a member row without a class) keeps its rows and shows. */
    @Test
    public void aFolderWhoseIconCannotBeReadKeepsItsRows() {
        int[] id = new int[1];
        HomeActivity home = HomeEditTest.homeWith(() -> {
            id[0] = HomeEditTest.row(0, 0, 0, 1, "-5", LauncherState.INSTANCE.getFolderPackage(), 0);
            HomeEditTest.row(-5, 0, 0, 1, "org.example.a", null, 0);
        });
        assertEquals(List.of(0, 0, 0, 1), HomeEditTest.cell(id[0]));
        assertNotNull(HomeEditTest.item(home.findViewById(R.id.home_pages), id[0]));
    }
}
