package g.app.gl.launcher;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;

public final class NotificationCountHandler {
    private final void decrementCount(String str) {
        Intrinsics.checkNotNull(str);
        if (!handleWhatsApp(str)) {
            UnreadCountStore unreadCountStore = UnreadCountStore.INSTANCE;
            int unreadCount = unreadCountStore.getUnreadCount(str);
            if (unreadCount < 1) {
                return;
            }
            unreadCountStore.setUnreadCount(str, unreadCount - 1);
        }
    }

    private final void incrementCount(String str) {
        Intrinsics.checkNotNull(str);
        if (!handleWhatsApp(str)) {
            UnreadCountStore unreadCountStore = UnreadCountStore.INSTANCE;
            unreadCountStore.setUnreadCount(str, unreadCountStore.getUnreadCount(str) + 1);
        }
    }

    private final boolean handleWhatsApp(String str) {
        if (!Intrinsics.areEqual(str, UnreadCountStore.INSTANCE.getWhatsAppPackage())) {
            return false;
        }
        LauncherListener host = LauncherState.INSTANCE.getHost();
        Intrinsics.checkNotNull(host);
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
        if (action != null && action.hashCode() == 717140553 && action.equals("g.app.gl.al.NOTIFICATION_COUNT")) {
            incrementCount(intent.getStringExtra("package"));
        } else {
            decrementCount(intent.getStringExtra("package"));
        }
    }
}
