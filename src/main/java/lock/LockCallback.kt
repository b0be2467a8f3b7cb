package lock

import androidx.fragment.app.FragmentActivity

/** What the lock service asks of the lock screen on show (FakeLock.getListener()). */
interface LockCallback {
    fun onLockStart(activity: FragmentActivity, preLock: Boolean)
    fun onLockFinished()
    fun onLockClose(preLock: Boolean)
    fun onLockHide(hideIt: Boolean)
}
