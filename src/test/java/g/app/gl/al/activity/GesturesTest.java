/*
 * Drives the launcher's gesture screens under Robolectric and checks both what they show and what
 * ends up in the gesture file. Tests seed or read that file through library(), then open the
 * gesture list the way its settings row does. They act through the same dialogs a user would:
 * choose() and submit() for list and input dialogs, confirm() for yes/no prompts, and draw() for
 * finger strokes built by points(). Before each test, launcherProcess starts a new process and
 * sets up prefs and the database.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.upgrade.AppDatabase;
import g.app.gl.al.R;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.LauncherState;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class GesturesTest {
    static final String NOTES = "org.example.notes";
    /**
     * Corner lists for points(), given as x,y pairs on a 0 to 100 grid: six corners in S and five
     * in W. The tests rely on the two strokes staying apart, since the home test draws W expecting
     * no launch and S expecting one.
     */
    static final int[] S = {100, 0, 0, 0, 0, 50, 100, 50, 100, 100, 0, 100};
    static final int[] W = {0, 0, 25, 100, 50, 0, 75, 100, 100, 0};

    @Before
    public void launcherProcess() {
        // The process is reset first, then prefs and the database are set up against the
        // application, all before any test builds an activity.
        TestApps.newProcess();
        LauncherState.INSTANCE.initPrefs(RuntimeEnvironment.getApplication());
        AppDatabase.INSTANCE.init(RuntimeEnvironment.getApplication());
    }

    static GestureLibrary library() {
        // Each call loads a new library from the geshome file in the files directory, so a test
        // reads back what the screens last saved rather than a cached copy. Tests also seed this
        // file with addGesture and save before opening a screen.
        GestureLibrary library = GestureLibraries.fromFile(RuntimeEnvironment.getApplication().getFilesDir() + "/geshome");
        library.load();
        return library;
    }

    /** GestureHomeList as its row in the gesture settings starts it. */
    static ActivityController<GestureHomeList> openList() {
        // Opens the home-gesture settings page and clicks the gesture-list row. GestureHomeList is
        // then built from the intent that click started, so it gets exactly what the settings page
        // sends.
        GLsettings settings = SettingsTest.glsettings("home_gest").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.gesture_list));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(GestureHomeList.class, intent).setup();
    }

    /** Picks the item with the label in the list dialog on screen. */
    static void choose(String label) {
        // Items are compared to the label with equals, so the label must match an item's value
        // exactly; the match is clicked with its position as both position and id.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                // Idling lets work posted by the click, such as the next dialog opening, happen
                // before the caller looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing label fails the test at once instead of silently clicking nothing.
        throw new AssertionError("no item " + label);
    }

    /** Types the text into the input dialog on screen and confirms it; gives the error shown, if any. */
    static CharSequence submit(String text) {
        // Always acts on the dialog shown last, so the caller must have just opened the input
        // dialog.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input_box_inputText);
        input.setText(text);
        dialog.findViewById(R.id.input_box_ok).performClick();
        // The error is read right after the click, with no idling, so only an error set during the
        // click itself is seen.
        return input.getError();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the confirmed action finish before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The titles the grid shows, "title|subtitle" each. */
    static List<String> titles(GestureHomeList list) {
        GridView grid = list.findViewById(R.id.gesture_grid);
        ListAdapter adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        // A grid without an adapter gives an empty list rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each cell is built fresh from the adapter with no recycled view, so titles reflect
            // the adapter's data even before the grid has laid out its children.
            View cell = adapter.getView(i, null, grid);
            titles.add(((TextView) cell.findViewById(R.id.gesture_item_title)).getText() + "|"
                    + ((TextView) cell.findViewById(R.id.gesture_item_subtitle)).getText());
        }
        return titles;
    }

    /** A stroke through the corners of a 100 by 100 grid, scaled by f, a point each 10 ms. */
    static List<GesturePoint> points(float f, int... corners) {
        List<GesturePoint> points = new ArrayList<>();
        // Each pair of neighbouring corners gives one segment of eight points, running from the
        // start corner to just short of the next. S has six corners, so its five segments give 40
        // points; with the end point added below that makes 41, stamped 0 to 400 ms.
        for (int i = 0; i + 2 < corners.length; i += 2) {
            for (int step = 0; step < 8; step++) {
                // Linear steps along the segment: at step 4 of the segment from (100,0) to (0,0)
                // the point is (50,0) times f. The timestamp is the point's index times 10.
                points.add(new GesturePoint(f * (corners[i] + (corners[i + 2] - corners[i]) * step / 8f),
                        f * (corners[i + 1] + (corners[i + 3] - corners[i + 1]) * step / 8f), points.size() * 10L));
            }
        }
        // Without this point the stroke would stop one eighth short of its last corner.
        points.add(new GesturePoint(f * corners[corners.length - 2], f * corners[corners.length - 1], points.size() * 10L));
        return points;
    }

    static Gesture gesture(int... corners) {
        Gesture gesture = new Gesture();
        // Builds a one-stroke gesture in grid units (f of 1), used to seed the library or to pass
        // to recognize().
        gesture.addStroke(new GestureStroke(new ArrayList<>(points(1, corners))));
        return gesture;
    }

    /**
     * Draws the stroke with a finger over the middle of the overlay: through the activity's window
     * when one is given, else on the overlay itself; then waits for the stroke to fade.
     */
    static void draw(Activity activity, View overlay, int... corners) {
        int[] at = new int[2];
        // Through an activity the events go into its window, which expects window coordinates, so
        // the overlay's offset in the window is added. Without an activity the offset stays zero
        // and coordinates are relative to the overlay.
        if (activity != null) overlay.getLocationInWindow(at);
        float left = at[0] + overlay.getWidth() / 4f;
        float top = at[1] + overlay.getHeight() / 4f;
        // The 100-unit grid is scaled to half the overlay's shorter side. On a 400 by 600 overlay,
        // f is 2, so the stroke spans 200 px and starts at (100,150) plus any window offset.
        List<GesturePoint> points = points(Math.min(overlay.getWidth(), overlay.getHeight()) / 200f, corners);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            // The first point is the finger going down, the last the finger lifting and every
            // other a move, so the whole list forms one stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are the shared start plus each point's 10 ms stamp, so the stroke lasts
            // as long as points() set out.
            MotionEvent event = MotionEvent.obtain(t, t + points.get(i).timestamp, action, left + points.get(i).x, top + points.get(i).y, 0);
            if (activity != null) activity.dispatchTouchEvent(event); else overlay.dispatchTouchEvent(event);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static String popupText(GestureHomeList list) {
        return ((TextView) list.findViewById(R.id.popup_text)).getText().toString();
    }

    @Test
    public void listShowsStoredGesturesAndGeneratesTheDefaults() {
        // With nothing stored, the list shows no cells and puts the empty-state text in its popup
        // text view.
        GestureHomeList list = openList().get();
        assertEquals(new ArrayList<String>(), titles(list));
        assertEquals(list.getString(R.string.gestures_empty), popupText(list));

        // Fires the generate-defaults item through the popup's own listener, then accepts the
        // prompt that follows.
        list.showMenu(list.findViewById(R.id.gesture_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.generate_default_gestures));
        confirm();

        String action = list.getString(R.string.gesture_service_subtitle);
        // Four defaults appear in this order, each with the service subtitle, and all four are
        // written to the file.
        assertEquals(List.of("All apps|" + action, "Launcher settings|" + action, "Left home page|" + action, "Right home page|" + action),
                titles(list));
        assertEquals(4, library().getGestureEntries().size());
    }

    @Test
    public void createNewGestureSavesAStrokeForAnAppAndRefusesAnEmptyOrMarkedSearchText() {
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        ActivityController<GestureHomeList> list = openList();
        // Taps the add button, then builds CreateNewGesture from the intent that tap started.
        list.get().gestureadd(list.get().findViewById(R.id.gesture_add));
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        CreateNewGesture create = Robolectric.buildActivity(CreateNewGesture.class, intent).setup().get();
        // The drawing surface is the first child of the content view. The stroke goes straight to
        // it, with no activity, in its own coordinates.
        View overlay = ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        draw(null, overlay, S);
        // After the stroke, a list dialog asks what the gesture does. Choosing open-app and then
        // Notes saves the gesture and closes the screen.
        choose(create.getString(R.string.gesture_open_app));
        choose("Notes");
        assertTrue(create.isFinishing());
        // Pausing and resuming the list makes it show the new entry with the app subtitle.
        list.pause().resume();
        assertEquals(List.of("Notes|" + create.getString(R.string.gesture_app_subtitle)), titles(list.get()));

        // A second screen from the same intent, this time for a search gesture whose text is
        // checked on submit.
        create = Robolectric.buildActivity(CreateNewGesture.class, intent).setup().get();
        draw(null, ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0), W);
        choose(create.getString(R.string.gesture_search));
        // Blank text gets the empty-name error. Text containing " / " or "?!" gets the
        // reserved-name error; both pieces appear inside the stored app names seeded below.
        assertEquals(create.getString(R.string.gesture_name_empty), submit(" "));
        assertEquals(create.getString(R.string.gesture_name_reserved), submit("news / x"));
        assertEquals(create.getString(R.string.gesture_name_reserved), submit("a?!"));
        // None of the refused texts was saved: the file still holds only the Notes gesture, and
        // the screen stays open for another try.
        assertEquals(1, library().getGestureEntries().size());
        assertFalse(create.isFinishing());
    }

    @Test
    public void theListChangesAnAppRenamesASearchRedrawsAStrokeAndDeletes() {
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        TestApps.install("org.example.maps", "org.example.maps.Main", "Maps");
        GestureLibrary library = library();
        // Seeds an app gesture in the stored form " /OnApp?!/ label[!na]class[!cln]package" under
        // stroke S, and a plain search "news" under W.
        library.addGesture(" /OnApp?!/ Notes[!na]" + NOTES + ".Main[!cln]" + NOTES, gesture(S));
        library.addGesture("news", gesture(W));
        library.save();
        GestureHomeList list = openList().get();
        GridView grid = list.findViewById(R.id.gesture_grid);
        String app = list.getString(R.string.gesture_app_subtitle);

        // Here the app gesture is cell 0 and the search is cell 1; clicking a cell opens its
        // action list.
        grid.performItemClick(null, 0, 0);
        choose(list.getString(R.string.gesture_change_app));
        choose("Maps");
        // Changing the app rewrites the whole stored name with the new label, class and package.
        // The search cell shows "Search: " plus its text, with an empty subtitle.
        assertEquals(List.of("Maps|" + app, "Search: news|"), titles(list));
        String maps = " /OnApp?!/ Maps[!na]org.example.maps.Main[!cln]org.example.maps";
        assertEquals(Set.of(maps, "news"), library().getGestureEntries());

        grid.performItemClick(null, 1, 1);
        choose(list.getString(R.string.gesture_edit_search));
        // Editing the search renames its entry in the file while keeping its stroke.
        submit("sport");
        assertEquals(List.of("Maps|" + app, "Search: sport|"), titles(list));
        assertEquals(Set.of(maps, "sport"), library().getGestureEntries());

        int[] loop = {50, 0, 0, 50, 50, 100, 100, 50, 50, 0};
        grid.performItemClick(null, 1, 1);
        choose(list.getString(R.string.gesture_redraw));
        // The redraw dialog takes a new stroke on its own overlay, and preview_use keeps it.
        // Afterwards, recognize() on the same loop ranks the sport entry first.
        draw(null, ShadowDialog.getLatestDialog().findViewById(R.id.redraw_overlay), loop);
        ShadowDialog.getLatestDialog().findViewById(R.id.preview_use).performClick();
        assertEquals("sport", library().recognize(gesture(loop)).get(0).name);

        grid.performItemClick(null, 0, 0);
        // Deleting needs the confirm prompt; afterwards only the search remains, in both the grid
        // and the file.
        choose(list.getString(R.string.gesture_delete));
        confirm();
        assertEquals(List.of("Search: sport|"), titles(list));
        assertEquals(Set.of("sport"), library().getGestureEntries());
    }

    @Test
    public void removingTheAppOfASearchWithASlashKeepsTheWholeSearchText() {
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        GestureLibrary library = library();
        // A search text that itself contains a slash, tied to Notes with the " / " separator.
        library.addGesture("a/b / Notes[!na]" + NOTES + ".Main[!cln]" + NOTES, gesture(W));
        library.save();
        GestureHomeList list = openList().get();
        ((GridView) list.findViewById(R.id.gesture_grid)).performItemClick(null, 0, 0);
        choose(list.getString(R.string.gesture_remove_app_search));
        // Removing the app leaves "a/b" whole, so the text is not cut at its first slash.
        assertEquals(Set.of("a/b"), library().getGestureEntries());
    }

    @Test
    public void aStrokeOnTheHomeLaunchesTheAppOfTheGestureItMatches() {
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        GestureLibrary library = library();
        library.addGesture(" /OnApp?!/ Notes[!na]" + NOTES + ".Main[!cln]" + NOTES, gesture(S));
        library.save();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Started as the home screen. draw() is given the activity, so the strokes pass through
        // its window over the home pages.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        View pages = activity.findViewById(R.id.home_pages);

        // W matches no stored gesture and launches nothing; S matches the Notes entry and starts
        // its component.
        draw(activity, pages, W);
        assertEquals(List.of(), TestApps.Launches.started);
        draw(activity, pages, S);
        assertEquals(List.of(new ComponentName(NOTES, NOTES + ".Main")), TestApps.Launches.started);
    }

    @Test
    public void removingAnAppDropsItsGestureAndKeepsASearchInItAsPlainText() throws InterruptedException {
        TestApps.install(NOTES, NOTES + ".Main", "Notes");
        String app = " /OnApp?!/ Notes[!na]" + NOTES + ".Main[!cln]" + NOTES;
        GestureLibrary library = library();
        library.addGesture(app, gesture(S));
        library.addGesture("recipes / Notes[!na]" + NOTES + ".Main[!cln]" + NOTES, gesture(W));
        library.save();
        // The home screen is set up before the uninstall, so the uninstall happens while the
        // launcher is running.
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        TestApps.uninstall(NOTES);
        // Idling runs the main-thread work for the removal, but the file may not have been
        // rewritten yet.
        ShadowLooper.idleMainLooper();
        // the clean-up rewrites the file on a thread of its own
        for (int i = 0; i < 100 && library().getGestureEntries().contains(app); i++) Thread.sleep(100);
        // After at most 100 polls of 100 ms, the app gesture must be gone. The search must be
        // kept, cut down to its text "recipes", with the package left in no name.
        java.util.Set<String> left = library().getGestureEntries();
        assertFalse(left.contains(app));
        assertTrue(left.toString(), left.contains("recipes") && left.stream().noneMatch(name -> name.contains(NOTES)));
    }
}
