/*
 * Reads a LauncherApps pin request from a shortcut-config result, accepts it, and copies the
 * shortcut's label, package key, id and badged icon into the given ItemInfo. The returned Shortcut
 * carries only the label and id. Below API 26, or when the request is missing, not for a shortcut,
 * invalid or not accepted, the item is left untouched and null comes back.
 */
package shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;

import app.dock.ItemInfo;
import g.app.gl.launcher.LauncherState;

/** Turns the result of a shortcut-config activity (API 26+: a pin request in the result Intent) into a pinned shortcut. */
public class ShortcutResolver {
    private final Context context;

    public ShortcutResolver(Context context) {
        this.context = context;
    }

    /** Accepts the pin request, fills the item with the shortcut and returns it; null when the result holds no shortcut request. */
    public Shortcut resolve(ItemInfo info, Intent data) {
        if (Build.VERSION.SDK_INT < 26) return null;
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        LauncherApps.PinItemRequest request = launcherApps.getPinItemRequest(data);
        // The checks run left to right, so accept is only called on a valid shortcut request; if
        // it returns false nothing is written.
        if (request == null || request.getRequestType() != LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
                || !request.isValid() || !request.accept()) {
            return null;
        }
        ShortcutInfo shortcut = request.getShortcutInfo();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // A null serial marks the device's own user; a shortcut of any other profile passes that
        // user's serial into the package key.
        Long serial = shortcut.getUserHandle().equals(Process.myUserHandle()) ? null
                : userManager.getSerialNumberForUser(shortcut.getUserHandle());
        String label = String.valueOf(shortcut.getShortLabel());
        info.setLabel(label);
        info.setPackageName(LauncherState.INSTANCE.formatPackageKey(shortcut.getPackage(), serial));
        // The shortcut id is kept in the class name, behind the doublePlus prefix.
        info.setClassName(LauncherState.INSTANCE.getDoublePlus() + shortcut.getId());
        // Density 0 asks for the icon at the default density.
        info.setIcon(launcherApps.getShortcutBadgedIconDrawable(shortcut, 0));
        return new Shortcut(label, shortcut.getId());
    }

    public static class Shortcut {
        private final String title;
        private final String shortcutId;

        Shortcut(String title, String shortcutId) {
            this.title = title;
            this.shortcutId = shortcutId;
        }

        public String getTitle() { return title; }
        public String getShortcutId() { return shortcutId; }
    }
}
