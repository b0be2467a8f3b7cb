package g.app.gl.al.drag

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** The frame a hosted widget sits in on a home page or the dock; its child 0 is the widget. */
class WidgetHost(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
