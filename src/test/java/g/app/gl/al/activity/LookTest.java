/*
 * Checks the launcher's look screens against a fresh process with one installed app, Notes, and
 * one home item for it inserted into drag_drop_table, whose id is kept in row. installPack()
 * builds an icon pack inside the shadow package manager: a theme activity plus Resources that
 * resolve an appfilter and two drawables by made-up ids. Other helpers walk view trees, answer
 * dialogs and wait on background work. homeItem() finds the ItemInfo tagged with row on the home
 * pages, so a test can check what home shows after an editor closes. The tests cover IconEdit, the
 * icon selector, icon-pack choice, WallpaperSet, and the dock and drawer backgrounds, each checked
 * through preferences and HomeActivity's views.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.dock.ItemInfo;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LookTest.Wallpapers.class)
public class LookTest {
    static final String NOTES = "org.example.notes";
    static final String MAIN = NOTES + ".Main";
    static final String PACK = "org.example.iconpack";
    /**
     * A single instance, so tests can compare the launcher's icon to it by identity with
     * assertSame.
     */
    static final Drawable NOTES_ICON = new ColorDrawable(Color.RED);
    /** The test pack's resources, by "type/name": its appfilter and its two icons. */
    static final List<String> PACK_RES = List.of("xml/appfilter", "drawable/notes_icon", "drawable/sun_icon");
    /** The calendar app of the test pack's appfilter, whose drawable for today is the framework's ic_menu_today (with density variants). */
    static final String CALENDAR = "org.example.calendar";

    /** WallpaperManager keeping the bitmap set (Robolectric's own needs a class of a later SDK). */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static, so the test reads the last wallpaper through the class rather than through a
         * shadow instance.
         */
        static Bitmap bitmap;

        @Implementation
        protected int setBitmap(Bitmap image, Rect visibleCropHint, boolean allowBackup, int which) {
            // An immutable copy is kept, so later changes to the caller's bitmap do not alter what
            // the test reads.
            bitmap = image.copy(image.getConfig(), false);
            return 1;
        }

        /**
         * Does nothing, so WallpaperSet's call succeeds without a real wallpaper service.
         */
        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {}
    }

    HomeActivity home;
    /**
     * The id of the drag_drop_table row inserted in setup; homeItem() and the editors' "id" extra
     * use it.
     */
    int row;

    @Before
    public void launcherWithAHomeItem() {
        TestApps.newProcess();
        // Notes is installed before HomeActivity is built so the launcher lists it.
        TestApps.install(NOTES, MAIN, "Notes");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row's title is '[!]' while the app's label is "Notes"; the label-reset check later
        // relies on the two differing.
        AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO drag_drop_table (pageid, x, y, pname, cname, label)"
                + " VALUES (0, 1, 1, ?, ?, '[!]')", new Object[] {NOTES, MAIN});
        // max(id) picks the row just inserted, the highest id in the table.
        try (Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT max(id) FROM drag_drop_table", null)) {
            c.moveToFirst();
            row = c.getInt(0);
        }
        // Without a reload, the home page would not show the new row and homeItem() would fail.
        home.reloadLayout();
    }

    /** An icon pack in the package manager: a theme activity and resources with an appfilter (and a calendar entry). */
    static void installPack() {
        // The appfilter maps Notes's component to notes_icon and a sun app's component to
        // sun_icon, and gives the calendar app the prefix cal_.
        installPack("<resources>"
                + "<item component=\"ComponentInfo{" + NOTES + "/" + MAIN + "}\" drawable=\"notes_icon\"/>"
                + "<calendar component=\"ComponentInfo{" + CALENDAR + "/" + CALENDAR + ".Main}\" prefix=\"cal_\"/>"
                + "<item component=\"ComponentInfo{org.example.sun/org.example.sun.Main}\" drawable=\"sun_icon\"/></resources>");
    }

    /** The test pack, its appfilter the given text. */
    static void installPack(String appfilter) {
        Context context = TestApps.context();
        TestApps.install(PACK, PACK + ".Theme", "Test pack");
        // The MAIN action with the org.adw.launcher.THEMES category is what makes the theme
        // activity show up as an icon pack.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("org.adw.launcher.THEMES");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addIntentFilterForActivity(new ComponentName(PACK, PACK + ".Theme"), filter);
        Resources base = context.getResources();
        // These Resources are put in the shadow package manager's resources map under PACK. Their
        // overrides answer only what the pack lookups need.
        ShadowPackageManager.resources.put(PACK, new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Today's calendar name is built from the day of the month (on the 7th, "cal_7")
                // and resolves to the framework's ic_menu_today.
                if (name.equals("cal_" + java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH))) return android.R.drawable.ic_menu_today;
                // For example, ("notes_icon", "drawable") is index 1, giving 0x7f990001; a name
                // not listed gives 0, the not-found id.
                int i = PACK_RES.indexOf(type + "/" + name);
                return i < 0 ? 0 : 0x7f990000 + i;
            }

            @Override
            public Drawable getDrawableForDensity(int id, int density, Resources.Theme theme) { // the test icons at any density
                // Ids below the pack's base, such as ic_menu_today, come from the real resources;
                // pack ids come from the drawables registered with addDrawableResolution below.
                return id < 0x7f990000 ? super.getDrawableForDensity(id, density, theme) : context.getPackageManager().getDrawable(PACK, id, null);
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
                    p.setInput(new StringReader(appfilter));
                    // The proxy makes an XmlPullParser pass as an XmlResourceParser. close() does
                    // nothing, and every other call is forwarded by name and parameter types to p.
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                            (proxy, m, args) -> m.getName().equals("close") ? null : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, args));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // These are the drawables for notes_icon (NOTES_ICON, red) and sun_icon (yellow), at the
        // ids getIdentifier returns.
        pm.addDrawableResolution(PACK, 0x7f990001, NOTES_ICON);
        pm.addDrawableResolution(PACK, 0x7f990002, new ColorDrawable(Color.YELLOW));
    }

    static SharedPreferences prefs() {
        return LauncherState.INSTANCE.getPrefs();
    }

    /**
     * Waits for work on other threads by idling the main looper and sleeping 10 ms, up to 500
     * rounds (about five seconds). The test fails if done is still false after that.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever the background thread posted just as the condition turned
        // true.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Exact 1080 by 1920 specs give adapter views a size, so they create child views and view
     * holders that can be clicked.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The home item of the test row, as the home page shows it now. */
    ItemInfo homeItem() {
        // Walks breadth-first from home_pages; the list grows while it is iterated, so every
        // descendant is visited once.
        List<View> views = new ArrayList<>();
        views.add(home.findViewById(R.id.home_pages));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Returns the first view whose tag is an ItemInfo with the test row's id.
            if (v.getTag() instanceof ItemInfo && ((ItemInfo) v.getTag()).getId() == row) return (ItemInfo) v.getTag();
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
        }
        throw new AssertionError("no home item");
    }

    /** IconEdit with the extras HomeActivity.showItemEditor sends for a home item. */
    ActivityController<IconEdit> editHomeItem() {
        // The "from" extra is the home key and "id" is the row, which marks the item as a home
        // item rather than a drawer app.
        Intent intent = new Intent(home, IconEdit.class).putExtra("packageName", NOTES).putExtra("className", MAIN)
                .putExtra("from", LauncherState.INSTANCE.getHomeKey()).putExtra("id", row);
        return Robolectric.buildActivity(IconEdit.class, intent).setup();
    }

    static void close(ActivityController<?> controller) {
        // finish() comes before the lifecycle calls, so the activity is torn down as finishing.
        // The idle then runs updates the editor posted to home.
        controller.get().finish();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Types the text into the open InputDialog and presses its OK. */
    static AlertDialog submit(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_box_inputText)).setText(text);
        dialog.findViewById(R.id.input_box_ok).performClick();
        return dialog;
    }

    @Test
    public void iconEditRenamesAndResetsAHomeItem() {
        // Storing a blue PNG as current_icon gives the item a custom icon, so the reset below has
        // one to clear.
        AppDatabase.INSTANCE.getDatabase().execSQL("UPDATE drag_drop_table SET current_icon=? WHERE id=?",
                new Object[] {g.app.gl.launcher.ThemeHelper.INSTANCE.drawableToPng(new ColorDrawable(Color.BLUE)), row});
        ActivityController<IconEdit> edit = editHomeItem();
        TextView label = edit.get().findViewById(R.id.icon_edit_label);
        assertEquals("Notes", label.getText().toString());
        // An empty name and names starting with '[', ']' or '!' are refused: the dialog stays open
        // with an error on its input.
        for (String refused : new String[] {"", "[x", "]x", "!x"}) {
            label.performClick();
            AlertDialog dialog = submit(refused);
            assertTrue(dialog.isShowing());
            assertNotNull(((EditText) dialog.findViewById(R.id.input_box_inputText)).getError());
            dialog.dismiss();
        }
        label.performClick();
        submit("Memo");
        assertEquals("Memo", label.getText().toString());
        edit.get().findViewById(R.id.icon_edit_reset_icon).performClick();
        close(edit);
        // The new label reached home, and resetting the icon cleared the custom icon while the
        // item still shows an icon.
        assertEquals("Memo", homeItem().getLabel());
        assertTrue(homeItem().getIcon() != null && homeItem().getCustomIcon() == null);

        edit = editHomeItem();
        // Resetting the label restores the app's own name, "Notes", while the stored title '[!]'
        // is unchanged.
        edit.get().findViewById(R.id.icon_edit_reset_label).performClick();
        assertEquals("Notes", ((TextView) edit.get().findViewById(R.id.icon_edit_label)).getText().toString());
        close(edit);
        assertEquals("[!]", homeItem().getTitle());
        assertEquals("Notes", homeItem().getLabel());

        // The drawer path: a long click on the first drawer app and its edit action start IconEdit
        // without a home id, and a rename there changes the app's label in LauncherState.
        openDrawer(home);
        GridView drawer = home.findViewById(R.id.drawer_grid);
        // Lays out the decor view so the drawer grid has a child at position 0 to long-click.
        layout(home.getWindow().getDecorView());
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getChildAt(0), 0, 0);
        home.findViewById(R.id.dragEdit).performClick();
        edit = Robolectric.buildActivity(IconEdit.class, shadowOf(home).getNextStartedActivity()).setup();
        edit.get().findViewById(R.id.icon_edit_label).performClick();
        submit("Jot");
        close(edit);
        assertEquals("Jot", LauncherState.INSTANCE.getApps().get(0).getLabel());
    }

    @Test
    public void aPackIconSearchedAndTappedInIconSelectorBecomesTheItemsIcon() {
        installPack();
        IconSelectorFromPack selector = openPack(editHomeItem().get());
        RecyclerView icons = selector.findViewById(R.id.resultsRecycler);
        // Three entries are listed for the pack; the search "note" leaves two, and position 1 is
        // the red NOTES_ICON, as the pixel check shows.
        assertEquals(3, icons.getAdapter().getItemCount());
        ((EditText) selector.findViewById(R.id.searchText)).setText("note");
        assertEquals(2, icons.getAdapter().getItemCount());
        layout(icons);
        icons.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(selector.isFinishing());
        // Runs what the selector posted so home refreshes the item's icon.
        ShadowLooper.idleMainLooper();
        // The chosen icon comes back as a BitmapDrawable, so the red ColorDrawable is checked by a
        // pixel, not by identity.
        Bitmap shown = ((BitmapDrawable) homeItem().getIcon()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(0, 0));
    }

    /** Taps the test pack in IconEdit's list: IconSelectorFromPack, its icons loaded. */
    static IconSelectorFromPack openPack(IconEdit edit) {
        ListView packs = edit.findViewById(R.id.icon_edit_packs);
        // The test pack is expected at position 1 of IconEdit's pack list.
        assertEquals("Test pack", ((AppDetail) packs.getAdapter().getItem(1)).getLabel());
        packs.performItemClick(null, 1, 1);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(PACK, next.getStringExtra("iconPackageName"));
        IconSelectorFromPack selector = Robolectric.buildActivity(IconSelectorFromPack.class, next).setup().get();
        // The icons load off the main thread; the loading text going GONE marks the end.
        idleUntil(() -> selector.findViewById(R.id.loadingText).getVisibility() == View.GONE);
        return selector;
    }

    /** IconPack, opened from the look settings' "Icon pack" row. */
    static IconPack iconPackScreen() {
        AppCompatActivity settings = SettingsTest.glsettings("look_feel").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.icon_pack));
        IconPack screen = Robolectric.buildActivity(IconPack.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        layout(screen.getWindow().getDecorView());
        return screen;
    }

    @Test
    public void iconPackChoiceGivesTheLauncherThePacksIconsAndDefaultTheAppsOwn() {
        installPack();
        IconPack screen = iconPackScreen();
        // In the selector dialog, item 1 picks the test pack and item 0 returns to the apps' own
        // icons, going by the checks that follow.
        choose(screen, "showSelector", 1);
        // the pack is saved on IconPack's thread and the home hears of it on the main thread
        idleUntil(() -> LauncherState.INSTANCE.getApps().get(0).getIcon() == NOTES_ICON);
        assertTrue(prefs().getBoolean("ICONPACK", false));
        assertEquals(PACK, prefs().getString("ICONPACKPACKAGE", null));
        assertSame(NOTES_ICON, LauncherState.INSTANCE.getApps().get(0).getIcon());

        choose(screen, "showSelector", 0);
        idleUntil(() -> LauncherState.INSTANCE.getApps().get(0).getIcon() != NOTES_ICON);
        assertFalse(prefs().getBoolean("ICONPACK", true));
        assertTrue(LauncherState.INSTANCE.getApps().get(0).getIcon() != NOTES_ICON);

        // Item 2 of the quality dialog is saved as ICONPACKICONFACTOR 2; the wait covers it being
        // written off the main thread.
        choose(screen, "showDecode", 2);
        idleUntil(() -> prefs().getInt("ICONPACKICONFACTOR", 1) == 2);
        ((View) screen.findViewById(R.id.dynamicSwitch).getParent()).performClick();
        assertTrue(prefs().getBoolean("SHOULDSHOWDYNAMICICON", false));
    }

    /** Opens one of IconPack's list dialogs and picks the item. */
    static void choose(IconPack screen, String opener, int item) {
        // "showSelector" opens the pack-choice row; any other string opens the quality row.
        int row = opener.equals("showSelector") ? R.id.iconPackSelectedLabel : R.id.iconPackQuality;
        ((View) screen.findViewById(row).getParent()).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
    }

    /** Starts WallpaperSet, gives it a picked image (left half red, right half blue), rotates and sets it. */
    WallpaperSet cropAndSet(Intent intent, boolean rotate) throws Exception {
        // WallpaperSet runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 40 by 20 image: columns 0 to 19 red, 20 to 39 blue, so orientation shows in the pixels
        // after cropping.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) image.setPixel(x, y, Color.BLUE);
        File file = new File(home.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallpaperSet screen = Robolectric.buildActivity(WallpaperSet.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // WallpaperSet asks for an image on start; the test answers that request with the file's
        // Uri.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, AppCompatActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        if (rotate) screen.rotateImage(screen.findViewById(R.id.guestimg_main_image));
        screen.onCropImageButton(screen.findViewById(R.id.guestimg_main_image));
        // Cropping and setting finish off the main thread; the screen finishing marks the end.
        idleUntil(screen::isFinishing);
        return screen;
    }

    @Test
    public void wallpaperSetRotatesCropsAndSetsThePickedImage() throws Exception {
        AppCompatActivity settings = SettingsTest.glsettings("look_feel").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.wallpaper));
        cropAndSet(shadowOf(settings).getNextStartedActivity(), true);
        Bitmap wallpaper = Wallpapers.bitmap;
        // After the rotation, the left red half is at the top and the right blue half at the
        // bottom, checked down the middle column.
        assertEquals(Color.RED, wallpaper.getPixel(wallpaper.getWidth() / 2, 0));
        assertEquals(Color.BLUE, wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() - 1));

        // The DIYicon extras carry the home item's identity, so the cropped image becomes that
        // item's icon.
        Intent diy = new Intent(home, WallpaperSet.class).putExtra("which", "DIYicon").putExtra("packageName", NOTES)
                .putExtra("className", MAIN).putExtra("from", "HOME").putExtra("id", row).putExtra("currentLabel", "Notes");
        cropAndSet(diy, false);
        Bitmap icon = ((BitmapDrawable) homeItem().getIcon()).getBitmap();
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

        // The OWNER crop is written to the file ownerimg and flags OWNERIMG in the preferences.
        cropAndSet(new Intent(home, WallpaperSet.class).putExtra("which", "OWNER"), false);
        assertTrue(new File(home.getFilesDir(), "ownerimg").length() > 0);
        assertTrue(prefs().getBoolean("OWNERIMG", false));
    }

    /** Moves the sliders of the open ColorPickerDialog to the colour and presses OK. */
    static void pickColour(int colour) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        // Collects every SeekBar in the dialog breadth-first; the first four are taken as alpha,
        // red, green and blue in that order.
        List<View> views = new ArrayList<>(List.of(dialog.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof SeekBar) bars.add((SeekBar) views.get(i));
            else if (views.get(i) instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) views.add(((ViewGroup) views.get(i)).getChildAt(j));
        }
        // Bar i gets the byte at shift 24 - 8i. For 0x80112233 that is 0x80, 0x11, 0x22 and 0x33.
        for (int i = 0; i < 4; i++) bars.get(i).setProgress((colour >>> (24 - 8 * i)) & 0xFF);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dockBackgroundChangesAreSavedAndTheDockFollows() {
        AppCompatActivity settings = SettingsTest.glsettings("dock").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.dock_background));
        ActivityController<DockBackground> screen =
                Robolectric.buildActivity(DockBackground.class, shadowOf(settings).getNextStartedActivity()).setup();
        DockBackground dock = screen.get();
        ((SeekBar) dock.findViewById(R.id.ey)).setProgress(2);
        ((SeekBar) dock.findViewById(R.id.as)).setProgress(12);
        ((View) dock.findViewById(R.id.d0).getParent()).performClick();
        pickColour(0x80112233);
        // The expected value is the opposite of the current one, so the click on fn's row is
        // checked as a toggle whatever the starting state.
        boolean top = !prefs().getBoolean("DOCKBKmtop", false);
        ((View) dock.findViewById(R.id.fn).getParent()).performClick();
        // The preferences are read only after the screen is closed.
        close(screen);
        assertEquals(2, prefs().getInt("DOCKBKstrokesize", 0));
        assertEquals(12, prefs().getInt("DOCKBKlefttop", 0));
        assertEquals(0x80112233, prefs().getInt("DOCKBKbkclr", 0));
        assertEquals(top, prefs().getBoolean("DOCKBKmtop", !top));

        View dockHost = home.findViewById(R.id.home_dock);
        GradientDrawable shape = (GradientDrawable) dockHost.getBackground();
        assertEquals(0x80112233, shape.getColor().getDefaultColor());
        assertEquals(12f, shape.getCornerRadii()[0], 0f);
        // A top margin of 5 dp is expected when DOCKBKmtop is on, 0 when off.
        assertEquals(top ? HomeActivity.Companion.dpToPx(5) : 0, ((ViewGroup.MarginLayoutParams) dockHost.getLayoutParams()).topMargin);
    }

    @Test
    public void drawerColoursAreSavedAndTheDrawerShowsThem() {
        AppCompatActivity settings = SettingsTest.glsettings("app_drawer").get();
        SettingsTest.clickRow(settings, settings.getString(R.string.drawer_background));
        ActivityController<AppDrawerBackground> screen =
                Robolectric.buildActivity(AppDrawerBackground.class, shadowOf(settings).getNextStartedActivity()).setup();
        // APPSCOLR starts as white; after white is picked for the drawer it reads black, so it
        // changes along with DRAWERCLR.
        prefs().edit().putInt("APPSCOLR", Color.WHITE).apply();
        ((View) screen.get().findViewById(R.id.colorBack).getParent()).performClick();
        pickColour(Color.WHITE);
        assertEquals(Color.WHITE, prefs().getInt("DRAWERCLR", 0));
        assertEquals(Color.BLACK, prefs().getInt("APPSCOLR", 0));

        screen.get().transparency(screen.get().findViewById(R.id.mainColorscreen));
        AlertDialog alpha = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = alpha.findViewById(R.id.seekBarScore);
        bar.setProgress(128);
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand; 128 shows
        // as "50%".
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("50%", ((TextView) alpha.findViewById(R.id.textView)).getText().toString());
        alpha.dismiss();
        close(screen);
        assertEquals(128, prefs().getInt("BACKALPHAWALL", 0));

        GridView drawer = home.findViewById(R.id.drawer_grid);
        openDrawer(home);
        LayerDrawable background = (LayerDrawable) drawer.getBackground();
        // The drawer's background layers are black at the saved alpha 128 under the picked white.
        assertEquals(Color.argb(128, 0, 0, 0), ((ColorDrawable) background.getDrawable(0)).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) background.getDrawable(1)).getColor());
    }

    /** A swipe up opens the drawer (the first run's swipe action "all apps"). */
    static void openDrawer(HomeActivity home) {
        // A swipe up the screen's middle column, from y 1500 to 400 over 20 ms, with all three
        // events sharing down time t.
        long t = android.os.SystemClock.uptimeMillis();
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 540, 1500, 0));
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 540, 1000, 0));
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 540, 400, 0));
        assertTrue(LauncherState.INSTANCE.getDrawerOpen());
    }
}
