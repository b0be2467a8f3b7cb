package store

import android.content.ComponentName
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.LauncherState

/** Reads an app's detail (label, icon) from the installed package, for an app not in memory. */
object AppDetailStore {
    fun getDetail(p: String, c: String): AppDetail? {
        val pm = LauncherState.repository.context.packageManager
        return try {
            val info = pm.getActivityInfo(ComponentName(p, c), 0)
            AppDetail().apply {
                packageName = p
                className = c
                label = info.loadLabel(pm).toString()
                icon = info.loadIcon(pm)
            }
        } catch (e: Exception) {
            null
        }
    }
}
