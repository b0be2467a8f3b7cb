/*
 * Shows an integer between a "-" and a "+" button; each tap moves it by one, clamps or wraps it at
 * minValue and maxValue, and calls the listener only when the number actually changes. Setting
 * value directly only updates the text: it is neither bounded nor reported to the listener.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** A picker laid out in a row: a "-" button, the value and a "+" button, within minValue..maxValue. */
class HorizontalNumberPicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface OnValueChangedListener {
        fun onValueChanged(picker: HorizontalNumberPicker, oldValue: Int, newValue: Int)
    }

    /**
     * The bounds are only checked in stepBy; both start at 0, so until they are set every tap
     * leaves a value of 0 unchanged.
     */
    var minValue = 0
    var maxValue = 0
    var wrapSelectorWheel = false
    private var listener: OnValueChangedListener? = null
    private val valueView = TextView(context)
    var value = 0
        set(newValue) {
            field = newValue
            valueView.text = newValue.toString()
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        valueView.setPadding(24, 0, 24, 0)
        addView(stepButton("-", -1))
        addView(valueView)
        addView(stepButton("+", 1))
    }

    private fun stepButton(label: String, step: Int) = Button(context).apply {
        text = label
        setOnClickListener { stepBy(step) }
    }

    private fun stepBy(step: Int) {
        var next = value + step
        // With minValue 1, maxValue 5 and wrapping on, "+" at 5 gives 6, which becomes 1; with
        // wrapping off it stays 5, and the equality check below returns without notifying.
        if (next > maxValue) next = if (wrapSelectorWheel) minValue else maxValue
        if (next < minValue) next = if (wrapSelectorWheel) maxValue else minValue
        if (next == value) return
        val old = value
        value = next
        listener?.onValueChanged(this, old, next)
    }

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        this.listener = listener
    }
}
