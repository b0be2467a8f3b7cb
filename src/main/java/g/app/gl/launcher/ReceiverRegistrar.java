/*
 * Registers the screen-on, badge and managed-profile receivers held by LauncherState on the
 * application context, and unregisters them along with the LauncherApps callback. A static
 * registered flag makes registerAll act only once per process.
 */
package g.app.gl.launcher;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class ReceiverRegistrar {

    public static final ReceiverRegistrar INSTANCE = new ReceiverRegistrar();
    /**
     * Set after the three registrations; unregisterAll does not change it.
     */
    private static boolean registered;

    private ReceiverRegistrar() {
    }

    public final void registerAll(Application context) {
        if (!registered) {
            ReceiverRegistrar receiverRegistrar = this;
            receiverRegistrar.registerScreenReceiver(context);
            receiverRegistrar.registerBadgeReceiver(context);
            receiverRegistrar.registerProfileReceiver(context);
            registered = true;
        }
    }

    private final void registerScreenReceiver(Application application) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        application.registerReceiver(LauncherState.INSTANCE.getScreenOnReceiver(), intentFilter);
    }

    private final void registerProfileReceiver(Application application) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
        intentFilter.addAction("android.intent.action.MANAGED_PROFILE_REMOVED");
        // The availability and unlock profile actions exist only from API 24, so they are added
        // only there.
        if (Build.VERSION.SDK_INT >= 24) {
            intentFilter.addAction("android.intent.action.MANAGED_PROFILE_AVAILABLE");
            intentFilter.addAction("android.intent.action.MANAGED_PROFILE_UNAVAILABLE");
            intentFilter.addAction("android.intent.action.MANAGED_PROFILE_UNLOCKED");
        }
        application.registerReceiver(LauncherState.INSTANCE.getShortcutReceiver(), intentFilter);
    }

    private final void registerBadgeReceiver(Application application) {
        IntentFilter intentFilter = new IntentFilter();
        // The app's own count broadcasts and the generic BADGE_COUNT_UPDATE action share one
        // receiver.
        intentFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT");
        intentFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        intentFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a flag is required; RECEIVER_EXPORTED lets other apps deliver badge
            // broadcasts.
            application.registerReceiver(LauncherState.INSTANCE.getBadgeReceiver(), intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(LauncherState.INSTANCE.getBadgeReceiver(), intentFilter);
        }
    }

    public final void unregisterAll(Context context) {
        // The four calls share one try, so a throw from any of them, such as for a receiver that
        // was never registered, silently skips the rest.
        try {
            context.unregisterReceiver(LauncherState.INSTANCE.getScreenOnReceiver());
            context.unregisterReceiver(LauncherState.INSTANCE.getBadgeReceiver());
            context.unregisterReceiver(LauncherState.INSTANCE.getShortcutReceiver());
            LauncherState.INSTANCE.getLauncherApps().unregisterCallback(LauncherState.INSTANCE.getLauncherCallback());
        } catch (Exception e) {
        }
    }
}
