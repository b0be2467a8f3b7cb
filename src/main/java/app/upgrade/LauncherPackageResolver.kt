package app.upgrade

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Process

object LauncherPackageResolver {
    /** This launcher's own package (the one its process runs as), whichever home is the default; "" when unknown. */
    fun findLauncherPackage(pm: PackageManager): String = pm.getNameForUid(Process.myUid()) ?: ""

    fun mainHandler(): Handler = Handler(Looper.getMainLooper())
}
