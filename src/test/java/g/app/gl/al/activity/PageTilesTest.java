/*
 * Robolectric test that opens the page manager by clicking the home indicator, then drives its
 * tiles with synthetic touches and clicks. The helpers touch and open idle the main looper after
 * acting, so posted work has run before the next view lookup. The single test seeds three pages
 * with one item each. It then reorders pages by a long-press drag, selects a page and removes one,
 * checking the stored page order, the item rows and the indicator text.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The page manager's tiles, with the home's default long-press action (the settings) set. */
@RunWith(RobolectricTestRunner.class)
public class PageTilesTest {
    /**
     * Down time and event time are both now; idling the main looper afterwards runs whatever the
     * touch posted before the caller's next step.
     */
    private static void touch(HomeActivity home, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static View tile(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so
        // callers only ask for tiles the list has laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView open(HomeActivity home) {
        // Clicking the indicator opens the page manager, and idling lets it bind its list before
        // the recycler view is fetched.
        home.findViewById(R.id.home_indicator).performClick();
        ShadowLooper.idleMainLooper();
        return home.findViewById(R.id.recycler_view);
    }

    @Test
    public void aTileIsDraggedByALongPressTheMainPageShowsOnClosingAndAPageIsRemovedWithItsItems() {
        TestApps.newProcess();
        // Keeps the row id of each page's item so the removal checks can look up items[1] and
        // items[2] later.
        int[] items = new int[3];
        HomeActivity home = HomeEditTest.homeWith(() -> {
            for (int page = 0; page < 3; page++) items[page] = HomeEditTest.row(page, 0, 0, 1, HomeEditTest.NOTES, HomeEditTest.NOTES + ".Main", 0);
        });
        RecyclerView list = open(home);
        int[] from = new int[2];
        tile(list, 0).findViewById(R.id.icon_layout).getLocationInWindow(from);
        View first = tile(list, 0);
        // Centre of the first tile in window coordinates: the icon layout's window position plus
        // half the tile's width and height.
        float x = from[0] + first.getWidth() / 2f;
        float y = from[1] + first.getHeight() / 2f;
        touch(home, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the clock a full second holds the press past the long-press timeout, which
        // starts the drag.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull("the long press starts no swipe action", shadowOf(home).getNextStartedActivity());
        // Four moves of a quarter of (width + 10) each; for a 100 px tile the steps are 27.5 px
        // and end at x + 110, just past the next tile.
        for (int step = 1; step <= 4; step++) touch(home, MotionEvent.ACTION_MOVE, x + step * (first.getWidth() + 10) / 4f, y);
        touch(home, MotionEvent.ACTION_UP, x + first.getWidth() + 10, y);
        // Page 0 dragged past page 1 gives the order 1, 0, 2.
        assertEquals(List.of(1, 0, 2), PageManagerTest.pageOrder());
        home.onBackPressed();

        list = open(home);
        // Adapter position 2 still holds page 2, so selecting it and closing shows "3 / 3".
        tile(list, 2).findViewById(R.id.icon_layout).performClick();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        TextView indicator = home.findViewById(R.id.home_indicator);
        assertEquals("3 / 3", indicator.getText().toString());

        list = open(home);
        // Position 0 now holds page 1 (order 1, 0, 2), so this removes page 1 and its item.
        tile(list, 0).findViewById(R.id.iconRemove).performClick();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(0, 2), PageManagerTest.pageOrder());
        assertEquals(List.of(), HomeEditTest.cell(items[1]));
        // Page 2's item keeps exactly the values it was seeded with, so the remaining pages keep
        // their ids.
        assertEquals(List.of(2, 0, 0, 1), HomeEditTest.cell(items[2]));
        assertEquals("2 / 2", indicator.getText().toString());
    }
}
