/*
 * Static access, also from Java, to LauncherPackageResolver's handler.
 */
package util

import android.os.Handler
import app.upgrade.LauncherPackageResolver

object UiThread {
    @JvmStatic
    fun getHandler(): Handler = LauncherPackageResolver.mainHandler()
}
