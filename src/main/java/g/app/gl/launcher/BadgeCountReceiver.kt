package g.app.gl.launcher

import android.content.Intent

/** Takes the BADGE_COUNT_UPDATE broadcast apps send with their unread count. */
class BadgeCountReceiver {
    fun onBadgeIntent(intent: Intent) {
        val pkg = intent.getStringExtra("badge_count_package_name") ?: return
        UnreadCountStore.setUnreadCount(pkg, intent.getIntExtra("badge_count", 0))
    }
}
