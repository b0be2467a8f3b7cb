/*
 * Exercises the app locker from the foreground event to the lock screen. Setup stores locked=1,
 * password 1235 and BANK as a locked app, then starts Passwordservice. open() adds a
 * MOVE_TO_FOREGROUND event to the shadow UsageStatsManager, lets the main looper run for a second,
 * and returns whatever activity the application started. The tests check that MAIL starts nothing
 * while BANK starts FakeLock carrying the package and password. They also check that a wrong
 * pattern keeps FakeLock open, the right one finishes it, and back from it starts a home intent.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import g.app.gl.al.LockInput;
import g.app.gl.al.TestApps;
import g.app.gl.al.activity.locker.FakeLock;
import g.app.gl.al.pattern.MaterialLockView;
import g.app.gl.locker.Passwordservice;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The app locker at work: Passwordservice watches the foreground app and FakeLock guards a locked one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.Launches.class)
public class LockerTest {
    @Before
    public void lockTheBank() {
        HiddenTest.installApps();
        HiddenTest.home();
        // Sets locked to 1, the same value LockActivity's hide switch leaves there.
        HiddenTest.sql("UPDATE locked SET no=1");
        HiddenTest.sql("INSERT INTO password VALUES(1, '1235')");
        HiddenTest.sql("INSERT INTO lockedapps VALUES('" + HiddenTest.BANK + "')");
        // Passwordservice must be running before any foreground event is added, or open() would
        // see no activity started.
        Robolectric.buildService(Passwordservice.class).create().startCommand(0, 1);
    }

    /** The app comes to the foreground; returns the activity the service starts, if any. */
    static Intent open(String pkg) {
        UsageStatsManager usage = TestApps.context().getSystemService(UsageStatsManager.class);
        // The event is stamped with the current time so it falls in the window the service reads.
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // One second of main-looper time lets delayed or posted work of the service run before the
        // result is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getNextStartedActivity consumes the intent, so a later call returns null unless
        // something new was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aLockedAppComingToTheForegroundStartsFakeLock() {
        // MAIL is not in lockedapps, so its coming forward starts nothing.
        assertNull(open(HiddenTest.MAIL));
        Intent lock = open(HiddenTest.BANK);
        assertEquals(FakeLock.class.getName(), lock.getComponent().getClassName());
        assertEquals(HiddenTest.BANK, lock.getStringExtra("pname"));
        assertEquals("1235", lock.getStringExtra("password"));
    }

    @Test
    public void fakeLockLetsTheRightPatternThroughAndBackGoesHome() {
        Intent lock = open(HiddenTest.BANK);
        FakeLock fake = Robolectric.buildActivity(FakeLock.class, lock).setup().get();
        // "1236" differs from the stored "1235"; the view's displayMode field, read by reflection,
        // turns Wrong and FakeLock stays open.
        MaterialLockView pattern = LockInput.draw(fake.getWindow().getDecorView(), "1236");
        assertEquals(MaterialLockView.DisplayMode.Wrong, ReflectionHelpers.getField(pattern, "displayMode"));
        assertFalse(fake.isFinishing());
        LockInput.draw(fake.getWindow().getDecorView(), "1235");
        assertTrue(fake.isFinishing());
        // Once unlocked, BANK coming forward again does not start FakeLock.
        assertNull(open(HiddenTest.BANK));

        // Another app coming forward in between makes BANK lock again on its next open.
        open(HiddenTest.MAIL);
        ActivityController<FakeLock> again = Robolectric.buildActivity(FakeLock.class, open(HiddenTest.BANK)).setup();
        // Back from FakeLock starts a CATEGORY_HOME intent and finishes FakeLock.
        again.get().onBackPressed();
        assertTrue(shadowOf(again.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(again.get().isFinishing());
    }
}
