/*
 * Turns count broadcasts into unread badge numbers in UnreadCountStore. The NOTIFICATION_COUNT
 * action adds one for the named package, and every other action removes one. Nothing happens
 * without a registered host. The package from getWhatsAppPackage is not counted; the host
 * refreshes its badge instead.
 */
package g.app.gl.launcher;

import android.content.Intent;

public final class NotificationCountHandler {
    private final void decrementCount(String packageName) {
        if (!handleWhatsApp(packageName)) {
            UnreadCountStore unreadCountStore = UnreadCountStore.INSTANCE;
            int unreadCount = unreadCountStore.getUnreadCount(packageName);
            // Counts never go below zero: a count of 3 becomes 2, while 0 stays 0.
            if (unreadCount < 1) {
                return;
            }
            unreadCountStore.setUnreadCount(packageName, unreadCount - 1);
        }
    }

    private final void incrementCount(String packageName) {
        if (!handleWhatsApp(packageName)) {
            UnreadCountStore unreadCountStore = UnreadCountStore.INSTANCE;
            unreadCountStore.setUnreadCount(packageName, unreadCountStore.getUnreadCount(packageName) + 1);
        }
    }

    private final boolean handleWhatsApp(String packageName) {
        if (!UnreadCountStore.INSTANCE.getWhatsAppPackage().equals(packageName)) {
            return false;
        }
        LauncherListener host = LauncherState.INSTANCE.getHost();
        // The host is non-null here, because onNotificationIntent returns early when none is set.
        host.updateBadges(new String[]{"whatsapp"});
        return true;
    }

    public final void onNotificationIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (LauncherState.INSTANCE.getHost() == null) {
            return;
        }
        String action = intent.getAction();
        if ("g.app.gl.al.NOTIFICATION_COUNT".equals(action)) {
            incrementCount(intent.getStringExtra("package"));
        } else {
            decrementCount(intent.getStringExtra("package"));
        }
    }
}
