/*
 * Tests for icon packs and icon editing, under Robolectric, in a process with Notes, Calendar and
 * a pack installed by LookTest, and a running HomeActivity. Icons are compared by drawing them
 * into 48x48 bitmaps with pixels and checking equality with sameAs. Sometimes the test instead
 * checks that the drawable is the very object LookTest.NOTES_ICON. Pack changes are applied
 * asynchronously, so most checks wait with LookTest.idleUntil rather than asserting right away.
 * Other tests cover the app locker row in settings, pack discovery through an action filter with a
 * styled label, and a pack whose appfilter cannot be parsed.
 */
package g.app.gl.al.activity;

import static g.app.gl.al.activity.LookTest.CALENDAR;
import static g.app.gl.al.activity.LookTest.NOTES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.upgrade.AppDatabase;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The app locker's entry, IconEdit's resets of a drawer app, the packs listed and opened, and the chosen pack's quality, dynamic icons and dock icons. */
@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
    HomeActivity home;

    @Before
    public void homeWithNotesAndCalendar() {
        TestApps.newProcess();
        TestApps.install(NOTES, LookTest.MAIN, "Notes");
        TestApps.install(CALENDAR, CALENDAR + ".Main", "Calendar");
        LookTest.installPack();
        // The home is built without an intent, because these tests only need its drawer, dock and
        // editApp.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static AppDetail app(String pkg) {
        // Returns the first loaded app with this package name; get throws NoSuchElementException
        // if the app is not loaded.
        return LauncherState.INSTANCE.getApps().stream().filter(a -> a.getPackageName().equals(pkg)).findFirst().get();
    }

    static Bitmap pixels(Drawable icon) {
        // Drawing at a fixed 48x48 size makes icons of different intrinsic sizes comparable pixel
        // by pixel. It also sets the drawable's bounds as a side effect.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theAppLockerRowOpensLockActivityThatTheManifestDeclares() throws Exception {
        SettingsActivity settings = SettingsTest.settings();
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // The app locker row is expected second from the end of the top settings list.
        int row = list.getAdapter().getCount() - 2;
        assertEquals(settings.getString(R.string.app_locker), list.getAdapter().getItem(row));
        list.performItemClick(list, row, row);
        ComponentName next = shadowOf(settings).getNextStartedActivity().getComponent();
        assertEquals(LockActivity.class.getName(), next.getClassName());
        // getActivityInfo throws NameNotFoundException when the manifest does not declare the
        // activity, so this line checks that the declaration exists.
        assertEquals(LockActivity.class.getName(), settings.getPackageManager().getActivityInfo(next, 0).name);
    }

    @Test
    public void resetIconOfADrawerAppShowsItsOwnIconInTheDrawerAndInIconEdit() {
        // The app's own icon is captured before any pack is applied, as the reference for the
        // later comparisons.
        Bitmap own = pixels(app(NOTES).getIcon());
        LookTest.openDrawer(home);
        GridView drawer = home.findViewById(R.id.drawer_grid);
        int position = LauncherState.INSTANCE.getApps().indexOf(app(NOTES));
        // Laying out the whole window gives the drawer grid child views, so the child at the app's
        // position exists for the long click.
        LookTest.layout(home.getWindow().getDecorView());
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getChildAt(position), position, position);
        home.findViewById(R.id.dragEdit).performClick();
        ActivityController<IconEdit> edit = Robolectric.buildActivity(IconEdit.class, shadowOf(home).getNextStartedActivity()).setup();
        RecyclerView icons = LookTest.openPack(edit.get()).findViewById(R.id.resultsRecycler);
        LookTest.layout(icons);
        // The icon at adapter position 2 of the pack's results is chosen, and it differs from the
        // app's own icon.
        icons.findViewHolderForAdapterPosition(2).itemView.performClick();
        // IconEdit is cycled through stop and restart so that it reloads the saved icon, just as
        // it would when coming back from the pack screen.
        edit.pause().stop().restart().resume();
        ImageView preview = edit.get().findViewById(R.id.icon_edit_icon);
        assertFalse(pixels(preview.getDrawable()).sameAs(own));
        assertFalse(pixels(app(NOTES).getIcon()).sameAs(own));

        edit.get().findViewById(R.id.icon_edit_reset_icon).performClick();
        assertTrue(pixels(preview.getDrawable()).sameAs(own));
        // The drawer app only gets its own icon back after IconEdit closes, which checks that the
        // reset reaches the app list as well as the preview.
        LookTest.close(edit);
        assertTrue(pixels(app(NOTES).getIcon()).sameAs(own));
    }

    @Test
    public void theQualityResizesAndDynamicIconsGiveACalendarTodaysPackIcon() {
        IconPack screen = LookTest.iconPackScreen();
        // Choosing selector item 1 applies the pack, after which Notes' icon becomes the pack's
        // own drawable object.
        LookTest.choose(screen, "showSelector", 1);
        LookTest.idleUntil(() -> app(NOTES).getIcon() == LookTest.NOTES_ICON);
        Bitmap today = pixels(home.getDrawable(android.R.drawable.ic_menu_today));
        assertFalse(pixels(app(CALENDAR).getIcon()).sameAs(today));
        ((View) screen.findViewById(R.id.dynamicSwitch).getParent()).performClick();
        LookTest.idleUntil(() -> pixels(app(CALENDAR).getIcon()).sameAs(today));

        // The calendar icon's width at the current quality is the baseline for the next two
        // choices. Decode choice 2 must give a smaller width and choice 0 a larger one.
        int normal = app(CALENDAR).getIcon().getIntrinsicWidth();
        LookTest.choose(screen, "showDecode", 2);
        LookTest.idleUntil(() -> app(CALENDAR).getIcon().getIntrinsicWidth() < normal);
        LookTest.choose(screen, "showDecode", 0);
        LookTest.idleUntil(() -> app(CALENDAR).getIcon().getIntrinsicWidth() > normal);
    }

    @Test
    public void aPackChosenInIconPackGivesTheDockItsIcons() {
        // A row with page -1 is a dock item, and the layout is reloaded so the dock shows it.
        AppDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO drag_drop_table (pageid, x, y, pname, cname, label)"
                + " VALUES (-1, 0, 0, ?, ?, '[!]')", new Object[] {NOTES, LookTest.MAIN});
        home.reloadLayout();
        ImageView icon = home.findViewById(R.id.home_dock).findViewById(R.id.app_cell_img);
        assertFalse(icon.getDrawable() == LookTest.NOTES_ICON);
        IconPack screen = LookTest.iconPackScreen();
        LookTest.choose(screen, "showSelector", 1);
        screen.finish();
        // The dock image is looked up again on each poll, because a reload can replace the view
        // found earlier.
        LookTest.idleUntil(() -> ((ImageView) home.findViewById(R.id.home_dock).findViewById(R.id.app_cell_img)).getDrawable() == LookTest.NOTES_ICON);
    }

    @Test
    public void aPackDeclaringItsMarkerAsAnActionWithAStyledLabelIsListedInIconPackAndIconEdit() throws Exception {
        String pkg = "org.example.actionpack";
        TestApps.install(pkg, pkg + ".Icons", "Action pack");
        ActivityInfo info = home.getPackageManager().getActivityInfo(new ComponentName(pkg, pkg + ".Icons"), 0);
        // The plain label is cleared so the label has to be resolved through labelRes from the
        // pack's Resources.
        info.nonLocalizedLabel = null;
        info.labelRes = 0x7f990010;
        shadowOf(home.getPackageManager()).addOrUpdateActivity(info);
        SpannableString label = new SpannableString("Action pack");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        Resources base = home.getResources();
        // The Resources registered for the pack return the label with "Action" in bold for exactly
        // this id and fall back to the base resources for every other id. This checks that a
        // styled label still comes out as the plain text "Action pack".
        ShadowPackageManager.resources.put(pkg, new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public CharSequence getText(int id) {
                return id == info.labelRes ? label : super.getText(id);
            }
        });
        // The pack is made discoverable only through this THEMES action with the default category,
        // not through any other marker.
        IntentFilter filter = new IntentFilter("org.adw.launcher.THEMES");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(info.getComponentName(), filter);

        IconPack screen = LookTest.iconPackScreen();
        LookTest.choose(screen, "showSelector", 1);
        assertEquals("Action pack", ((TextView) screen.findViewById(R.id.iconPackSelectedLabel)).getText().toString());
        home.editApp(app(NOTES));
        IconEdit edit = Robolectric.buildActivity(IconEdit.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Row 1 of IconEdit's pack list is expected to hold the pack.
        assertEquals("Action pack", ((AppDetail) ((ListView) edit.findViewById(R.id.icon_edit_packs)).getAdapter().getItem(1)).getLabel());
    }

    @Test
    public void aPackWhoseAppfilterBreaksOffShowsItsToastInTheIconSelector() {
        // The appfilter text ends in the middle of an item, so the pack's filter cannot be parsed.
        LookTest.installPack("<resources><item component=\"ComponentInfo{" + NOTES);
        home.editApp(app(NOTES));
        IconEdit edit = Robolectric.buildActivity(IconEdit.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((ListView) edit.findViewById(R.id.icon_edit_packs)).performItemClick(null, 1, 1);
        IconSelectorFromPack selector = Robolectric.buildActivity(IconSelectorFromPack.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        LookTest.idleUntil(() -> selector.getString(R.string.pack_not_installed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anImagePickedInIconEditThenResetLeavesTheAppItsOwnIcon() throws Exception {
        Bitmap own = pixels(app(NOTES).getIcon());
        home.editApp(app(NOTES));
        ActivityController<IconEdit> edit = Robolectric.buildActivity(IconEdit.class, shadowOf(home).getNextStartedActivity()).setup();
        Bitmap image = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // A solid blue image is guaranteed to differ from the app's own icon, so the preview
        // visibly changes when it is picked.
        image.eraseColor(0xFF0000FF);
        File file = new File(home.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file is delivered straight to onActivityResult under request code 1, with the
        // file's uri as data.
        edit.get().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ImageView preview = edit.get().findViewById(R.id.icon_edit_icon);
        assertFalse(pixels(preview.getDrawable()).sameAs(own));
        edit.get().findViewById(R.id.icon_edit_reset_icon).performClick();
        // The preview must still show the app's own icon after a restart, so the reset holds once
        // IconEdit reloads rather than only in the current view.
        edit.pause().stop().restart().resume();
        assertTrue(pixels(preview.getDrawable()).sameAs(own));
    }
}
