/*
 * Runs a dialog that asks for the same secret twice and reports it through PatternCallback once
 * both entries are equal. In stealth mode the secret is a drawn pattern on a MaterialLockView;
 * otherwise it is a four-character PIN typed on a keypad. show stores the caller's context,
 * callback, colors and margin, then inflates one of two layouts, so it must run before any input
 * arrives because the lateinit fields are set there. Both input paths end in handleEntry, which
 * works with verifyPattern through the shared currentPattern, firstPattern and stage fields: the
 * first accepted entry is stored, and every later one is compared against it.
 */
package g.app.gl.al

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import g.app.gl.al.pattern.MaterialLockView
import util.UiThread

class PatternHelper : View.OnClickListener {
    /**
     * Holds the latest entry. verifyPattern clears it after each handled entry, except on a match,
     * where it returns before the reset.
     */
    private var currentPattern: String = ""
    /**
     * Copy of the first accepted entry, which every later entry must equal.
     */
    private var firstPattern: String = ""
    private var dialog: AlertDialog? = null
    private lateinit var dialogView: View
    private lateinit var context: Context
    private lateinit var listener: PatternCallback
    private var color: Int = 0
    private var backgroundColor: Int = 0
    private var margin: Int = 0
    private var stealthMode: Boolean = false
    /**
     * Counts accepted entries and is never decremented or reset here. So after a failed
     * confirmation the next entry is compared against the same firstPattern rather than starting
     * over.
     */
    private var stage: Int = 0

    // Views
    private lateinit var advance: MaterialLockView
    private lateinit var displayView: TextView
    private lateinit var messageView: TextView

    private val patternListener = object : MaterialLockView.PatternListener() {
        override fun onPatternStart() {
            super.onPatternStart()
        }

        override fun onPatternCleared() {
            super.onPatternCleared()
        }

        // Only the simplePattern string is stored and compared; the list form is passed on to the
        // superclass unchanged.
        override fun onPatternComplete(pattern: List<*>, simplePattern: String) {
            currentPattern = simplePattern
            handleEntry()
            super.onPatternComplete(pattern, simplePattern)
        }

        override fun onPatternChanged(pattern: List<*>, simplePattern: String) {
            super.onPatternChanged(pattern, simplePattern)
        }
    }

    interface PatternCallback {
        fun onPatternMatched(pattern: String)
    }

    /**
     * In stealth mode, a pattern shorter than 4 characters is rejected without advancing stage.
     * The message shows R.string.wrong once a first pattern exists and R.string.create before
     * that. Keypad input only reaches this method at exactly length 4, so it always advances.
     */
    private fun handleEntry() {
        // Wrong entry in stealth mode (minimum 4 cells)
        if (stealthMode && currentPattern.length < 4) {
            val id = if (stage >= 1) R.string.wrong else R.string.create
            messageView.setText(id)
            advance.clearPattern()
        } else {
            stage++
            verifyPattern()
        }
    }

    /**
     * Stage 1 stores the entry as firstPattern and prompts for a repeat. Stage 2 or higher
     * compares the entry with firstPattern.
     */
    private fun verifyPattern() {
        if (stage == 1) {
            // Enter first time
            if (!stealthMode) {
                messageView.setText(R.string.verify)
                displayView.text = ""
            } else
                messageView.setText(R.string.repeat)

            firstPattern = currentPattern
        } else if (stage >= 2) {
            // Enter second time
            if (currentPattern == firstPattern) {
                // The dialog is not closed here, so the callback or caller must call dismiss.
                listener.onPatternMatched(currentPattern)
                return
            } else {
                if (!stealthMode) {
                    messageView.setText(R.string.wrong_pin)
                    displayView.setTextColor(Color.RED)
                } else {
                    messageView.setText(R.string.wrong)
                    advance.setDisplayMode(MaterialLockView.DisplayMode.Wrong)
                }
                // Vibrate on wrong pass
                try {
                    // If getting or using the vibrator throws, the catch below performs the same
                    // reset as resetDisplay at once instead of after the delay.
                    vibrateAndReset()
                } catch (ignored: Exception) {
                    if (!stealthMode) {
                        displayView.text = ""
                        displayView.setTextColor(color)
                    } else
                        advance.clearPattern()
                }
            }
        }

        // Reset current pass
        currentPattern = ""
    }

    /**
     * Vibrates for 200 ms and posts resetDisplay 200 ms later. This keeps the red PIN text or the
     * Wrong display mode visible until the vibration ends.
     */
    private fun vibrateAndReset() {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(200)
        UiThread.getHandler().postDelayed({ resetDisplay() }, 200)
    }

    private fun resetDisplay() {
        if (!stealthMode) {
            displayView.text = ""
            displayView.setTextColor(color)
        } else
            advance.clearPattern()
    }

    private fun showPatternDialog() {
        // Init root view
        dialogView = LayoutInflater.from(context).inflate(R.layout.pattern_box, null, false)

        // Query all the views
        advance = dialogView.findViewById(R.id.pattern_lock_view)
        // The cast requires the lock view's parent to be a LinearLayout; any other parent type
        // throws ClassCastException.
        val params = advance.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = margin
        advance.layoutParams = params

        dialogView.findViewById<View>(R.id.wvc).visibility = View.GONE
        messageView = dialogView.findViewById(R.id.pattern_lock_message)
        messageView.visibility = View.VISIBLE
        dialogView.findViewById<View>(R.id.wsc).visibility = View.GONE

        // Revert to default state
        messageView.setText(R.string.choosePattern)

        // Customize pattern view color
        advance.setInStealthMode(false)
        advance.setTactileFeedbackEnabled(true)
        advance.setCircleclr(color)
        advance.setOnPatternListener(patternListener)

        // Show new dialog
        val theme = if (color == Color.WHITE)
            // A white drawing color picks the dark device theme so the view stays readable; any
            // other color gets the light theme.
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        else
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        // Each call builds a new dialog and overwrites the stored reference, so dismiss only
        // reaches the most recent one.
        dialog = AlertDialog.Builder(context, theme).create()
        dialog!!.setView(dialogView)
        dialog!!.show()
    }

    private fun showKeypadDialog() {
        // Init root view
        dialogView = LayoutInflater.from(context).inflate(R.layout.pin_box, null, false)

        // Query all the views
        displayView = dialogView.findViewById(R.id.ttv)
        dialogView.findViewById<View>(R.id.wvc).visibility = View.GONE
        messageView = dialogView.findViewById(R.id.pattern_lock_message)
        messageView.visibility = View.VISIBLE

        val spacer = dialogView.findViewById<View>(R.id.vspc)
        // Here the spacer's parent must be a RelativeLayout, unlike the lock view, whose parent
        // must be a LinearLayout.
        val params = spacer.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = margin
        spacer.layoutParams = params

        dialogView.findViewById<View>(R.id.wsc).visibility = View.GONE
        val lockView = dialogView.findViewById<View>(R.id.pattern_lock_view)
        val lockParams = lockView.layoutParams as LinearLayout.LayoutParams
        lockParams.bottomMargin = margin
        lockView.layoutParams = lockParams

        // Revert to default state
        messageView.setText(R.string.enterPin)

        // Listen to all the buttons
        dialogView.findViewById<View>(R.id.num1).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num2).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num3).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num4).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num5).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num6).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num7).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num8).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num9).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.num0).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.clear).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.delete).setOnClickListener(this)

        // Colorize the backspace & clear icons
        val mode = PorterDuff.Mode.SRC_ATOP
        // The clear and delete views must be ImageButtons for the color filter. They report their
        // action through their tag in onClick rather than through text.
        val back = dialogView.findViewById<View>(R.id.delete) as ImageButton
        back.setColorFilter(color, mode)
        val clear = dialogView.findViewById<View>(R.id.clear) as ImageButton
        clear.setColorFilter(color, mode)

        // Show new dialog
        var theme = if (color == Color.WHITE)
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        else
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        dialog = AlertDialog.Builder(context, theme).create()
        dialog!!.setView(dialogView)
        dialog!!.show()
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    fun dismiss() {
        dialog?.cancel()
    }

    /**
     * Stealth mode decides the layout: true gives the pattern dialog, false gives the keypad.
     */
    fun show(context: Context, listener: PatternCallback, stealthMode: Boolean, color: Int, backgroundColor: Int, margin: Int) {
        this.listener = listener
        this.context = context
        this.color = color
        this.backgroundColor = backgroundColor
        this.margin = margin
        this.stealthMode = stealthMode

        if (stealthMode)
            showPatternDialog()
        else
            showKeypadDialog()
    }

    override fun onClick(v: View) {
        // Build current pin with clicks
        currentPattern = displayView.text.toString()

        // Catch text for each button
        val pin = if (v is Button) v.text.toString() else v.tag.toString()
        if (pin == "clear") {
            displayView.text = ""
            currentPattern = ""
        } else if (pin == "back") {
            if (displayView.text.toString() != "")
                // Drops the last character, so "123" becomes "12". The empty check keeps substring
                // from getting a length of -1.
                displayView.text = currentPattern.substring(0, currentPattern.length - 1)
        } else {
            displayView.append(pin)
        }

        // Fetch current pin
        currentPattern = displayView.text.toString()

        // Example: pressing 1, 2, 3 and 4 gives "1234", and only at that fourth character does
        // handleEntry run; shorter text just waits for more presses.
        if (currentPattern.length == 4) {
            // Handle the entry once 4 digits are entered
            handleEntry()
        }
    }
}
