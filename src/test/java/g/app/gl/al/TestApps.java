/*
 * Fixtures that make apps known to the launcher through Robolectric's shadows. install gives the
 * device's own user a package, an activity and a MAIN/LAUNCHER filter in the shadow
 * PackageManager, and for any user adds a LauncherActivityInfo, built by reflection, to the shadow
 * LauncherApps. uninstall removes both and fires the package-removed callback. newProcess clears
 * the static and singleton state the launcher keeps between tests, and Launches records start
 * requests instead of starting anything.
 */
package g.app.gl.al;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import org.robolectric.RuntimeEnvironment;
import app.upgrade.AppDatabase;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.ReceiverRegistrar;
import com.google.common.collect.Multimap;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

/** Apps installed into Robolectric's package manager and LauncherApps, and a fresh launcher process. */
public final class TestApps {
    private TestApps() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app for the device's own user. */
    public static LauncherActivityInfo install(String pkg, String cls, String label) {
        return install(pkg, cls, label, Process.myUserHandle());
    }

    public static LauncherActivityInfo install(String pkg, String cls, String label, UserHandle user) {
        Context context = context();
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.nonLocalizedLabel = label;
        // Marks the activity exported and its app installed and enabled, as a launchable app from
        // the store would be.
        activity.exported = true;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.applicationInfo.enabled = true;
        activity.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        // Another user, such as a work profile, gets no PackageManager entry, so the app is known
        // for that user only through LauncherApps below.
        if (user.equals(Process.myUserHandle())) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = activity.applicationInfo;
            shadowOf(context.getPackageManager()).installPackage(info);
            ComponentName component = new ComponentName(pkg, cls);
            shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        try {
            // The constructor taking a LauncherActivityInfoInternal is reached by reflection; any
            // reflective failure becomes an AssertionError so the test stops at once.
            Constructor<LauncherActivityInfo> c =
                    LauncherActivityInfo.class.getDeclaredConstructor(Context.class, LauncherActivityInfoInternal.class);
            c.setAccessible(true);
            LauncherActivityInfo info = c.newInstance(context, new LauncherActivityInfoInternal(activity, null, user));
            shadowOf(context.getSystemService(LauncherApps.class)).addActivity(user, info);
            return info;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Uninstalls the package and tells the launcher, as LauncherApps would. */
    @SuppressWarnings("unchecked")
    public static void uninstall(String pkg) {
        Context context = context();
        shadowOf(context.getPackageManager()).deletePackage(pkg);
        try {
            // The shadow's static activityList multimap is read by reflection, and every entry of
            // the package is removed for all users.
            Field field = ShadowLauncherApps.class.getDeclaredField("activityList");
            field.setAccessible(true);
            ((Multimap<UserHandle, LauncherActivityInfo>) field.get(null)).values()
                    .removeIf(info -> info.getComponentName().getPackageName().equals(pkg));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Fired after both lists are updated, so a listener that queries again finds the app gone.
        shadowOf(context.getSystemService(LauncherApps.class)).notifyPackageRemoved(pkg);
    }

    /** Forgets what the launcher's process-wide singletons hold from an earlier test. */
    public static void newProcess() {
        // Each call clears what survives from one test to the next in the same JVM: the database
        // singleton, the recorded launches, the host, the labels and the drawer flag.
        AppDatabase.INSTANCE.clear();
        Launches.started.clear();
        Launches.users.clear();
        Launches.details.clear();
        LauncherState.INSTANCE.setHost(null);
        LauncherState.INSTANCE.getLabelMap().clear();
        LauncherState.INSTANCE.setDrawerOpen(false);
        // Fields reached by reflection: sp and repository go back to null, registered to false.
        reset(LauncherState.INSTANCE, "sp");
        reset(LauncherState.INSTANCE, "repository");
        reset(ReceiverRegistrar.class, "registered");
    }

    private static void reset(Object owner, String name) {
        try {
            // A Class owner means a static field, set with a null receiver; any other owner is an
            // instance whose own class must declare the field, since getDeclaredField does not
            // look at superclasses.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A boolean field gets false because a primitive field cannot take null; any other
            // field gets null.
            field.set(owner instanceof Class ? null : owner, field.getType() == boolean.class ? false : null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** LauncherApps that records the apps the launcher starts (Robolectric has no activity to start). */
    @Implements(LauncherApps.class)
    public static class Launches extends ShadowLauncherApps {
        /**
         * Static and shared by all shadow instances, which is why newProcess clears them; started
         * and users get one entry each per call, so their indexes match.
         */
        public static final List<ComponentName> started = new ArrayList<>();
        public static final List<UserHandle> users = new ArrayList<>();
        public static final List<ComponentName> details = new ArrayList<>();

        @Implementation
        protected void startMainActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
            started.add(component);
            users.add(user);
        }

        @Implementation
        protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
            // Only the component is recorded; the user is dropped.
            details.add(component);
        }
    }
}
