/*
 * Builds an AlertDialog whose view is a vertical layout holding a 120px swatch and four 0–255
 * SeekBars, one for each ARGB byte. Every slider rewrites its own byte of the shared color field
 * and repaints the swatch. OK hands the current color to the listener; Cancel only closes.
 */
package colorpicker

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

/** The app's colour picker: a swatch of the colour over four sliders (alpha, red, green, blue). */
class ColorPickerDialog(context: Context, initialColor: Int, private val listener: ColorChooserListener) {
    interface ColorChooserListener {
        fun onColorSelection(dialog: ColorPickerDialog, selectedColor: Int)
    }

    /**
     * This starts as the initial colour and is changed only by the sliders; the OK button reads it
     * when pressed.
     */
    private var color = initialColor
    private val dialog: AlertDialog

    init {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(32, 32, 32, 32)
        val swatch = View(context)
        swatch.setBackgroundColor(color)
        layout.addView(swatch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
        // One slider per channel, each tinted with the colour it sets
        val tints = intArrayOf(Color.GRAY, Color.RED, Color.GREEN, Color.BLUE)
        // The shifts 24, 16, 8 and 0 select alpha, red, green and blue, and each pairs with the
        // tint at the same index.
        for ((i, shift) in intArrayOf(24, 16, 8, 0).withIndex()) {
            val bar = SeekBar(context)
            bar.max = 255
            // ushr avoids sign extension of a negative ARGB int: 0xFF102030 ushr 24 gives 0xFF,
            // which is 255.
            bar.progress = (color ushr shift) and 0xFF
            bar.progressTintList = ColorStateList.valueOf(tints[i])
            bar.thumbTintList = ColorStateList.valueOf(tints[i])
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // This clears the channel's byte and then ORs in the new value. For example,
                    // with 0xFF102030 and the red slider moved to 0x80, the mask leaves 0xFF002030
                    // and the OR gives 0xFF802030.
                    color = (color and (0xFF shl shift).inv()) or (progress shl shift)
                    swatch.setBackgroundColor(color)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            layout.addView(bar)
        }
        dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onColorSelection(this, color) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
