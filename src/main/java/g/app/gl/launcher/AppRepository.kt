package g.app.gl.launcher

import android.content.Context

/** Holds the application context for code that runs outside an activity. */
class AppRepository(val context: Context)
