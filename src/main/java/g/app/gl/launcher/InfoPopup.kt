package g.app.gl.launcher

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * A message banner at the bottom of an activity's RelativeLayout root. The content view (layout
 * pop_up_message) holds the TextView popup_text; it is shown for a few seconds per message.
 */
class InfoPopup(activity: Activity, private val root: RelativeLayout, private val content: ViewGroup) {
    private val hide = Runnable { root.removeView(content) }

    fun showText(text: String) {
        content.findViewById<TextView>(R.id.popup_text).text = text
        if (content.parent == null) {
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            root.addView(content, params)
        }
        root.removeCallbacks(hide)
        root.postDelayed(hide, 3500)
    }
}
