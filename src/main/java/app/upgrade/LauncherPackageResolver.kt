package app.upgrade

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object LauncherPackageResolver {
    /** The package of the default HOME activity, or "" when there is none. */
    fun findLauncherPackage(pm: PackageManager): String {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName ?: ""
    }

    fun mainHandler(): Handler = Handler(Looper.getMainLooper())
}
