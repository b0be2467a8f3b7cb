package g.app.gl.launcher

import android.content.res.Resources

/** The lock screens' defaults. */
object LockDefaults {
    /** The bottom margin of a lock view: the navigation bar's height. */
    fun info(): Int {
        val res = Resources.getSystem()
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
