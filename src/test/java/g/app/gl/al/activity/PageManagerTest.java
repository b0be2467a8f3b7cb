/*
 * Checks the page manager opened by tapping the home page indicator. Page order is read straight
 * from page_table in rowid order, and the main page from MAINHOMEPAGE. One test adds a page with
 * the "+" tile, swaps the two pages through FolderDragCallback.onMove, and taps a page to make it
 * main. It then goes back and checks the indicator text. The other presses back at once and, after
 * a second of looper time, expects home_pages visible.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.folderview.FolderDragCallback;
import app.folderview.HomeAdapter;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageManagerTest {
    @Before
    public void newProcess() {
        TestApps.newProcess();
    }

    static List<Integer> pageOrder() {
        List<Integer> ids = new ArrayList<>();
        // Rowid order is the stored order, so after a move the ids read in their new order.
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT id FROM page_table ORDER BY rowid", null)) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    private static void tap(RecyclerView list, int position) {
        // The first idle lets the RecyclerView bind its positions so the holder exists; the second
        // runs what the click posted.
        ShadowLooper.idleMainLooper();
        // The click goes to the item's icon_layout, not to the item view itself.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon_layout).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page indicator opens the page manager: it adds a page, reorders two pages and sets the main page. */
    @Test
    public void addsReordersAndPicksMainPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        TextView indicator = home.findViewById(R.id.home_indicator);
        indicator.performClick();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount()); // page 0 and the "+" tile

        // Tapping the "+" tile adds page 1, and the adapter then holds three items.
        tap(list, 1);
        assertEquals(List.of(0, 1), pageOrder());
        assertEquals(3, list.getAdapter().getItemCount());

        // onMove is called directly in place of a drag gesture, moving position 0 to position 1.
        new FolderDragCallback((HomeAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertEquals(List.of(1, 0), pageOrder());
        assertEquals(1, LauncherState.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", -1)); // the main page moved along

        // MAINHOMEPAGE holds a position: tapping position 0 sets it to 0.
        tap(list, 0);
        assertEquals(0, LauncherState.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", -1));

        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back closes the manager and the indicator shows page 1 of the two pages.
        assertEquals("1 / 2", indicator.getText().toString());
    }

    /** Back at once after the page manager opens: the pages show again once its fade would have ended. */
    @Test
    public void closingAtOnceShowsThePagesAgain() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        home.findViewById(R.id.home_indicator).performClick();
        // Back comes before any looper time passes, while the fade has not run.
        home.onBackPressed();
        // One second of looper time is enough for the fade to have ended.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_pages).getVisibility());
    }
}
