package g.app.gl.al.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import g.app.gl.launcher.LauncherState

/** One swipe action (its key is the swipe type): shows the label of the action stored for it. */
class Swipe_pref(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    init {
        summary = LauncherState.prefs.getString(key, LauncherState.noneLabel)
    }
}
