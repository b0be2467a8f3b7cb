package g.app.gl.launcher

import android.content.Context
import android.gesture.Gesture
import android.gesture.GestureOverlayView
import android.util.AttributeSet

/** The view strokes are drawn on, for the home screen and the gesture editors; a finished stroke goes to each GestureListener. */
class HomeGestureOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GestureOverlayView(context, attrs) {

    interface GestureListener {
        fun onGesturePerformed(overlay: HomeGestureOverlay, gesture: Gesture?)
    }

    fun addGestureListener(listener: GestureListener) {
        addOnGesturePerformedListener { _, gesture -> listener.onGesturePerformed(this, gesture) }
    }
}
