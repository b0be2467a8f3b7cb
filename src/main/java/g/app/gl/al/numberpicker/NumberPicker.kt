package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet

/** The vertical picker: the framework's NumberPicker, with a listener that is handed this picker. */
class NumberPicker(context: Context, attrs: AttributeSet?) : android.widget.NumberPicker(context, attrs) {
    interface OnValueChangedListener {
        fun onValueChanged(picker: NumberPicker, oldValue: Int, newValue: Int)
    }

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        super.setOnValueChangedListener(OnValueChangeListener { _, oldValue, newValue ->
            listener.onValueChanged(this, oldValue, newValue)
        })
    }
}
