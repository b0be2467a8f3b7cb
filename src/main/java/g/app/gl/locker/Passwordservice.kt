/*
 * A foreground service that, every POLL_MS, reads the usage events since its last look and reacts
 * to each move to the foreground. onStartCommand reads the locked table and either stops itself or
 * starts the poll loop. checkForeground feeds each new event to onForeground, which drops the
 * earlier unlock and, for a listed package, starts FakeLock through startLock. The companion
 * fields are shared with the lock screen: lockingPackage is set before the lock starts, and the
 * unlock handler copies it into unlockedPackage on success, which onForeground then lets through.
 */
package g.app.gl.locker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import app.upgrade.AppDatabase
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.activity.locker.FakeLock
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.LockDefaults
import g.app.gl.launcher.R

/**
 * The app locker. While it is on (table locked), it follows the apps that come to the foreground
 * through UsageStatsManager and puts FakeLock over each app listed in lockedapps. An app that was
 * unlocked stays open until another app comes to the foreground.
 */
class Passwordservice : Service() {
    /**
     * Posts to the main looper, so each poll and every state change it makes run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Timestamp from which events are still unhandled; 0 means no look yet, and checkForeground
     * then looks back one minute.
     */
    private var since = 0L
    private val poll = object : Runnable {
        override fun run() {
            checkForeground()
            // Re-posts itself, so the loop goes on until removeCallbacks in onStartCommand or
            // onDestroy.
            handler.postDelayed(this, POLL_MS)
        }
    }

    fun interface UnlockHandler {
        fun onUnlock(unlocked: Boolean)
    }

    companion object {
        private const val POLL_MS = 500L
        private var running = false
        private var lockingPackage: String? = null
        private var unlockedPackage: String? = null
        /**
         * A successful unlock marks the package being locked as unlocked; a failed one changes
         * nothing. For example, after the lock for com.a succeeds, the next foreground event of
         * com.a returns early in onForeground.
         */
        private val unlockHandler = UnlockHandler { if (it) unlockedPackage = lockingPackage }

        /** A lock screen left from a locker that is off now lets the app through. */
        fun shouldSkipLock(): Boolean = !running

        fun getUnlockHandler(): UnlockHandler = unlockHandler
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LauncherState.initPrefs(this)
        AppDatabase.init(this)
        startForeground(1, notification())
        // Dropping a pending poll first keeps a repeated start from running two loops side by
        // side.
        handler.removeCallbacks(poll)
        running = lockerOn()
        if (!running) {
            stopSelf()
            return START_NOT_STICKY
        }
        handler.post(poll)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel("locker", getString(R.string.app_locker), NotificationManager.IMPORTANCE_MIN)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            Notification.Builder(this, "locker")
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder.setSmallIcon(R.drawable.ic_lock).setContentTitle(getString(R.string.locker_on)).build()
    }

    /**
     * Only the first row is read; an empty table counts as off.
     */
    private fun lockerOn(): Boolean =
        AppDatabase.getDatabase().rawQuery("SELECT no FROM locked", null).use { it.moveToNext() && it.getInt(0) == 1 }

    /**
     * True when at least one row names the package.
     */
    private fun isLocked(pkg: String): Boolean =
        AppDatabase.getDatabase().rawQuery("SELECT name FROM lockedapps WHERE name=?", arrayOf(pkg)).use { it.count > 0 }

    /** Handles the apps that came to the foreground since the last look (at first, in the past minute). */
    private fun checkForeground() {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // The end bound is now + 1 so an event stamped this very millisecond is included; a null
        // result skips this look.
        val events = usm.queryEvents(if (since == 0L) now - 60_000 else since, now + 1) ?: return
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // Events older than since were handled in an earlier poll; since moves to one past
            // each handled event, so none is handled twice.
            if (event.timeStamp < since || event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND) continue
            since = event.timeStamp + 1
            onForeground(event.packageName, event.className)
        }
    }

    private fun onForeground(pkg: String, cls: String?) {
        // Moving to the lock screen itself or back to the unlocked app keeps the unlock; any other
        // app clears it.
        if (cls == FakeLock::class.java.name || pkg == unlockedPackage) return
        unlockedPackage = null
        // Another app came up while a lock was showing: that lock is no longer wanted.
        FakeLock.getListener()?.onLockClose(false)
        // The launcher's own package is never put behind the lock.
        if (pkg != packageName && isLocked(pkg)) {
            lockingPackage = pkg
            startLock(pkg)
        }
    }
    private fun startLock(pkg: String) {
        val prefs = LauncherState.prefs
        var pattern = true
        var password = ""
        // Column 0 equal to 1 selects the pattern and column 1 is the stored secret; with no row
        // the defaults set above are sent.
        AppDatabase.getDatabase().rawQuery("SELECT * FROM password", null).use {
            if (it.moveToNext()) {
                pattern = it.getInt(0) == 1
                password = it.getString(1)
            }
        }
        // NEW_TASK lets a service start an activity; NO_HISTORY keeps the lock screen out of the
        // back stack once it is left.
        val intent = Intent(this, FakeLock::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
            .putExtra("pname", pkg)
            .putExtra("password", password)
            .putExtra("pattern", pattern)
            .putExtra("useFinger", prefs.getBoolean("FINGER_LOCK", true))
            .putExtra("Hipdep", prefs.getBoolean("HIDEPATTERN", false))
            .putExtra("vibrate", prefs.getBoolean("VIBRATEPATTERN", false))
            .putExtra("theme", prefs.getInt("THEME", 0))
            .putExtra("defBkClr", prefs.getInt("DEF_LOCKERBKCLR", -32768))
            .putExtra("topM", HomeActivity.lockInfo())
            .putExtra("bottomM", LockDefaults.info())
        startActivity(intent)
    }
}
