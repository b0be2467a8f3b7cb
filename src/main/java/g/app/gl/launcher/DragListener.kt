package g.app.gl.launcher

import android.app.Activity
import android.widget.Toast

/** Shown where an option is closed to the free version (GestureHomeList's checkPro() false). */
class DragListener(activity: Activity) {
    init {
        Toast.makeText(activity, R.string.pro_only, Toast.LENGTH_LONG).show()
    }
}
