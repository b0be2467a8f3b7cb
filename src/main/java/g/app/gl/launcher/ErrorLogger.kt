package g.app.gl.launcher

import android.util.Log

/** The one error logger: a caught exception is logged and the caller goes on. */
object ErrorLogger {
    fun log(e: Throwable) {
        Log.e("Launcher", e.toString(), e)
    }
}
