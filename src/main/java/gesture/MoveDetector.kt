package gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent

/**
 * Pan detector: reports how far the focus (the mean of the pointers) moved since the last event.
 * A pointer going down or up starts a new focus, so a pinch does not jump the pan.
 */
class MoveDetector(context: Context, private val listener: MoveListener) {
    private var focus: PointF? = null
    private val focusDelta = PointF()

    open class MoveListener {
        open fun onMove(detector: MoveDetector): Boolean = false
    }

    fun getFocusDelta(): PointF = focusDelta

    fun onTouchEvent(event: MotionEvent): Boolean {
        val current = PointF()
        for (i in 0 until event.pointerCount) current.offset(event.getX(i), event.getY(i))
        current.set(current.x / event.pointerCount, current.y / event.pointerCount)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val last = focus ?: current
                focusDelta.set(current.x - last.x, current.y - last.y)
                focus = current
                return listener.onMove(this)
            }
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> focus = current
            // A lifting pointer still counts in this event: the next move starts afresh
            else -> focus = null
        }
        return true
    }
}
