package g.app.gl.launcher

/** Unread counts of the apps' badges, keyed by package (or folder or page id). */
object UnreadCountStore {
    val whatsAppPackage: String = "com.whatsapp"
    private val counts = HashMap<String, Int>()

    fun getUnreadCount(key: String): Int = counts[key] ?: 0

    /** Stores the count and has the home redraw that badge. */
    fun setUnreadCount(key: String, count: Int) {
        counts[key] = count
        LauncherState.host?.updateBadges(arrayOf(key))
    }

    fun dismissBadge(key: String) = setUnreadCount(key, 0)

    fun clearUnread(key: String) {
        counts.remove(key)
    }

    /** A badge shows unless the user turned it off for that app (UNREADCOUNT_<key>). */
    fun isUnreadCountAllowed(key: String): Boolean = LauncherState.prefs.getBoolean("UNREADCOUNT_$key", true)
}
