/*
 * Drives LockActivity in two runs. In the first, no passwords are stored, and the activity shows a
 * dialog whose positive button starts PasswordActivity. Before the second run, rows are inserted
 * into passwordhide and password and overlay drawing is allowed. The activity then adds a window
 * holding a PinKeypadView, and typing the stored pin removes that window. After that, the hide
 * switch and the lockedapps list are exercised against the database and the started
 * Passwordservice.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import app.keypad.PinKeypadView;
import g.app.gl.al.LockInput;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.R;
import g.app.gl.locker.Passwordservice;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class LockActivityTest {
    @Before
    public void installApps() {
        HiddenTest.installApps();
    }

    @Test
    public void withoutPasswordsItOffersToSetThemAndWithThemItsSwitchAndListLockApps() {
        HiddenTest.home();
        LockActivity locker = Robolectric.buildActivity(LockActivity.class).setup().get();
        // With no password rows yet, the latest dialog is the offer, identified by its title
        // string.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(locker.getString(R.string.no_password), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(PasswordActivity.class.getName(), shadowOf(locker).getNextStartedActivity().getComponent().getClassName());

        // These rows are written before the second build so the new LockActivity reads them;
        // '2580' is the pin typed into the overlay below.
        HiddenTest.sql("INSERT INTO passwordhide VALUES(0, '2580')");
        HiddenTest.sql("INSERT INTO password VALUES(1, '1235')");
        ShadowSettings.setCanDrawOverlays(true);
        locker = Robolectric.buildActivity(LockActivity.class).setup().get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(locker.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        // The overlay is picked as the first window containing a keypad; get() throws, failing the
        // test, if none exists.
        View overlay = windows.stream().filter(w -> LockInput.find(w, PinKeypadView.class) != null).findFirst().get();
        LockInput.type(overlay, "2580");
        // Typing the right pin removes the overlay window from the window manager.
        assertFalse(windowManager.getViews().contains(overlay));

        ((Switch) locker.findViewById(R.id.password_hide_switch)).setChecked(true);
        assertEquals(List.of("1"), PasswordActivityTest.rows("locked"));
        assertEquals(Passwordservice.class.getName(),
                shadowOf(locker.getApplication()).getNextStartedService().getComponent().getClassName());
        ListView apps = locker.findViewById(R.id.lockerlist);
        // The list only creates child views once laid out; without this, getChildAt(0) would be
        // null.
        LockInput.layout(locker.getWindow().getDecorView());
        // The same item is tapped twice: the first tap adds BANK to lockedapps beside
        // "g.app.gl.al", the second removes it again.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        assertEquals(List.of("g.app.gl.al", HiddenTest.BANK), PasswordActivityTest.rows("lockedapps"));
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        assertEquals(List.of("g.app.gl.al"), PasswordActivityTest.rows("lockedapps"));
    }
}
