package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.upgrade.AppDatabase;
import g.app.gl.al.R;
import g.app.gl.launcher.LauncherState;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    @Before
    public void launcherProcess() {
        LauncherState.INSTANCE.initPrefs(RuntimeEnvironment.getApplication());
        AppDatabase.INSTANCE.init(RuntimeEnvironment.getApplication());
    }

    static GestureLibrary library() {
        GestureLibrary library = GestureLibraries.fromFile(RuntimeEnvironment.getApplication().getFilesDir() + "/geshome");
        library.load();
        return library;
    }

    /** GestureHomeList as its row in the gesture settings starts it. */
    static GestureHomeList openList() {
        GLsettings settings = SettingsTest.glsettings("home_gest").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.gesture_list));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(GestureHomeList.class, intent).setup().get();
    }

    /** The titles the grid shows, "title|subtitle" each. */
    static List<String> titles(GestureHomeList list) {
        GridView grid = list.findViewById(R.id.gesture_grid);
        ListAdapter adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, grid);
            titles.add(((TextView) cell.findViewById(R.id.gesture_item_title)).getText() + "|"
                    + ((TextView) cell.findViewById(R.id.gesture_item_subtitle)).getText());
        }
        return titles;
    }

    static String popupText(GestureHomeList list) {
        return ((TextView) list.findViewById(R.id.popup_text)).getText().toString();
    }

    @Test
    public void listShowsStoredGesturesAndGeneratesTheDefaults() {
        GestureHomeList list = openList();
        assertEquals(new ArrayList<String>(), titles(list));
        assertEquals(list.getString(R.string.gestures_empty), popupText(list));

        list.showMenu(list.findViewById(R.id.gesture_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.generate_default_gestures));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String action = list.getString(R.string.gesture_service_subtitle);
        assertEquals(List.of("All apps|" + action, "Launcher settings|" + action, "Next page|" + action, "Previous page|" + action),
                titles(list));
        assertEquals(4, library().getGestureEntries().size());
    }
}
