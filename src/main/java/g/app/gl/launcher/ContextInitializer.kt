package g.app.gl.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import app.upgrade.AppDatabase

/**
 * Makes the launcher's shared state ready for code that runs without the home screen: the
 * repository, prefs, database and the base bitmap the folder and page icons are drawn on.
 */
class ContextInitializer(context: Context) {
    init {
        val app = context.applicationContext
        if (!LauncherState.isRepositoryReady()) LauncherState.repository = AppRepository(app)
        LauncherState.initPrefs(app)
        AppDatabase.init(app)
        if (LauncherState.wallpaper == null) {
            LauncherState.wallpaper = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.argb(0x60, 0xFF, 0xFF, 0xFF))
            }
        }
    }
}
