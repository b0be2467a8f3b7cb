/*
 * Shows a four-digit PIN keypad that checks typed digits against a stored password and can also
 * take a fingerprint, reporting unlock or forgot to a LockListener. setup must run first, since it
 * stores the password, flags and theme colors that the initialize variants read. Each initialize
 * variant inflates the pin layout, sets margins and calls bindViews, which wires every key to
 * onClick and may start fingerprint listening. onClick builds the entry in the display text and
 * calls verifyPassword at four characters. The display, messageView and rootView fields are shared
 * by all methods and read with !!, so an initialize variant must have run before any styling or
 * key handling.
 */
package app.keypad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import app.upgrade.LauncherPackageResolver
import g.app.gl.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.fingerprint.FingerPrintView

class PinKeypadView(context: Context) : LinearLayout(context), View.OnClickListener, FingerPrintView.FingerPrintListener {

    /**
     * Receives onUnlocked from a correct PIN or fingerprint and onForgot from the cancel button;
     * stays null until setup, so those calls fail before it.
     */
    private var listener: LockListener? = null
    private var display: TextView? = null
    private var messageView: TextView? = null
    private var rootView: View? = null
    private var fingerPrintView: FingerPrintView? = null

    private var password: String? = null
    /**
     * Copy of the display text, refreshed at the start and end of every key press; the display,
     * not this field, is the true entry.
     */
    private var input: String? = null
    private var style = 0
    private var backgroundColor: Int = 0
    private var textColor: Int = 0
    private var vibrateOnError = false
    private var fingerPrintEnabled = false
    /**
     * Fallback tint used when setup is not called, and whenever an icon pixel is rejected in
     * applyIcon.
     */
    private var defaultColor = -32768

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    fun setup(
        listener: LockListener,
        password: String,
        style: Int,
        vibrateOnError: Boolean,
        showAlbumArt: Boolean,
        fingerPrintEnabled: Boolean,
        defaultColor: Int
    ) {
        this.listener = listener
        this.password = password
        this.style = style
        this.vibrateOnError = vibrateOnError
        this.defaultColor = defaultColor

        // The pair is read by position: index 0 is the background color and index 1 is the text
        // and key color.
        val colors = ThemeHelper.getThemeColorPair(style)
        backgroundColor = colors[0]
        textColor = colors[1]
        this.fingerPrintEnabled = fingerPrintEnabled
    }

    fun initializeWithMargins(activity: FragmentActivity, topMargins: Int, bottomMargins: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.pin, null, false)
        // Every initialize variant adds a fresh inflated layout, so calling two of them stacks two
        // keypads in this view.
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val buttonBlock = rootView!!.findViewById<View>(R.id.buttonBlock)
        setMargins(buttonBlock, topMargins, bottomMargins)

        setBackgroundColor(backgroundColor)

        applyGradientBackground()
        rootView!!.findViewById<View>(R.id.art).visibility = View.GONE
        // bindViews must come before applyTextColor, which dereferences the display and
        // messageView fields that bindViews assigns.
        bindViews(activity, true)
        applyTextColor()
    }

    private fun dpToPx(dp: Int): Int {
        // Converts using the screen density and truncates. For example, 10 dp at density 2.0 gives
        // 20 px, and 10 dp at 1.5 gives 15 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    fun initializeWithIcon(activity: FragmentActivity, includeIcon: Boolean, topMargins: Int, bottomMargins: Int, icon: Drawable) {
        rootView = LayoutInflater.from(context).inflate(R.layout.pin, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val buttonBlock = rootView!!.findViewById<View>(R.id.buttonBlock)
        setMargins(buttonBlock, topMargins, bottomMargins)

        // The views are bound before applyIcon, because applyIcon clears display and messageView.
        bindViews(activity, true)
        applyIcon(includeIcon, icon)
    }

    fun applyIcon(includeIcon: Boolean, drawable: Drawable?) {
        display!!.text = ""
        rootView!!.findViewById<ImageView>(R.id.art).setImageDrawable(drawable)
        messageView?.text = ""

        if (includeIcon) {
            try {
                // Renders the drawable at its intrinsic size so one pixel can be sampled. A
                // drawable with no intrinsic size makes createBitmap throw, and the outer catch
                // falls back to the default gradient.
                val bitmap = Bitmap.createBitmap(
                    drawable!!.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                drawable.draw(canvas)
                canvas.save()

                // Tint from a pixel of the icon, unless it is too transparent, too bright or too dark
                val pixel = try {
                    // Samples the point a quarter of the way in on each axis. An alpha below 200
                    // counts as too transparent and the default color is used instead.
                    val color = bitmap.getPixel(bitmap.width / 4, bitmap.height / 4)
                    if (Color.alpha(color) < 200) defaultColor else color
                } catch (e: Exception) {
                    defaultColor
                }

                val sum = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)
                // Rejects near-white and near-black samples by the sum of the channels. Pure white
                // gives 765, which is over 665, and pure black gives 0, which is under 100, so
                // both fall back to defaultColor.
                val safeColor = if (sum > 665 || sum < 100) defaultColor else pixel

                val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(safeColor, 0)
                )
                rootView!!.findViewById<View>(R.id.contentBlock).background = gradient

                // Makes the cancel text white only for a strongly red tint, meaning red above 200
                // with green and blue both below 90. For example, red 224, green 48, blue 48
                // passes.
                if (!((Color.red(safeColor) <= 200) || (Color.green(safeColor) >= 90) || (Color.blue(safeColor) >= 90))) {
                    rootView!!.findViewById<TextView>(R.id.cancelButton).setTextColor(Color.WHITE)
                }

                setBackgroundColor(backgroundColor)
            } catch (e: Exception) {
                applyGradientBackground()
                setBackgroundColor(backgroundColor)
            }
        } else {
            applyGradientBackground()
            setBackgroundColor(backgroundColor)
        }

        applyTextColor()
    }

    fun applyGradientBackground() {
        // The gradient fades top to bottom from defaultColor to transparent, since color int 0 has
        // zero alpha.
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(defaultColor, 0)
        )
        rootView!!.findViewById<View>(R.id.contentBlock).background = gradient

        // Uses the same strong-red test as applyIcon, here applied to defaultColor.
        if ((Color.red(defaultColor) > 200) && (Color.green(defaultColor) < 90) && (Color.blue(defaultColor) < 90)) {
            rootView!!.findViewById<TextView>(R.id.cancelButton).setTextColor(Color.WHITE)
        }
    }

    fun applyTextColor() {
        display!!.setTextColor(textColor)
        messageView!!.setTextColor(textColor)

        val view = rootView!!
        // The ten digit keys are Buttons whose text is their digit, and onClick appends that text.
        view.findViewById<Button>(R.id.n1).setTextColor(textColor)
        view.findViewById<Button>(R.id.n2).setTextColor(textColor)
        view.findViewById<Button>(R.id.n3).setTextColor(textColor)
        view.findViewById<Button>(R.id.n4).setTextColor(textColor)
        view.findViewById<Button>(R.id.n5).setTextColor(textColor)
        view.findViewById<Button>(R.id.n6).setTextColor(textColor)
        view.findViewById<Button>(R.id.n7).setTextColor(textColor)
        view.findViewById<Button>(R.id.n8).setTextColor(textColor)
        view.findViewById<Button>(R.id.n9).setTextColor(textColor)
        view.findViewById<Button>(R.id.n0).setTextColor(textColor)
        // The delete and enter keys are images, so they are tinted with a color filter instead of
        // a text color.
        view.findViewById<ImageButton>(R.id.delete).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageButton>(R.id.enter).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
    }

    fun bindViews(activity: FragmentActivity?, withFingerprint: Boolean) {
        display = rootView!!.findViewById(R.id.textview)
        messageView = rootView!!.findViewById(R.id.message)

        rootView!!.findViewById<View>(R.id.n1).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n2).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n3).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n4).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n5).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n6).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n7).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n8).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n9).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.n0).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.delete).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.enter).setOnClickListener(this)

        // The cancel button only reports onForgot and never touches the entered digits.
        rootView!!.findViewById<View>(R.id.cancelButton).setOnClickListener {
            listener!!.onForgot()
        }

        fingerPrintView = rootView!!.findViewById(R.id.fingerprint)

        // Listening starts only when the caller asks for it and setup enabled fingerprints. The
        // activity may be null, and is passed through unchanged.
        if (withFingerprint && fingerPrintEnabled) {
            fingerPrintView!!.startListening(activity, this, textColor)
        }
    }

    fun initializeWithoutFingerprint(activity: FragmentActivity?, topMargins: Int, bottomMargins: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.pin, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val buttonBlock = rootView!!.findViewById<View>(R.id.buttonBlock)
        setMargins(buttonBlock, topMargins, bottomMargins)

        // Skips the background, gradient and text coloring that the other variants apply, so the
        // layout keeps its own colors.
        bindViews(activity, false)
    }

    fun initializeWithImage(activity: FragmentActivity, topMargins: Int, bottomMargins: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.pin, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val buttonBlock = rootView!!.findViewById<View>(R.id.buttonBlock)
        setMargins(buttonBlock, topMargins, bottomMargins)

        setBackgroundColor(backgroundColor)
        applyGradientBackground()

        // Shows a fixed image in the art view, while initializeWithMargins hides that view.
        rootView!!.findViewById<ImageView>(R.id.art).setImageResource(R.drawable.nature)

        bindViews(activity, true)
        applyTextColor()
    }

    fun initialize(activity: FragmentActivity) {
        rootView = LayoutInflater.from(context).inflate(R.layout.pin, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val buttonBlock = rootView!!.findViewById<View>(R.id.buttonBlock)
        // Uses no extra top margin and a fixed 10 dp bottom margin, instead of margins from the
        // caller.
        setMargins(buttonBlock, 0, dpToPx(10))

        setBackgroundColor(backgroundColor)
        applyGradientBackground()

        bindViews(activity, true)
        applyTextColor()
    }

    fun setMargins(view: View, topMargin: Int, bottomMargin: Int) {
        // The cast requires the button block's parent to be a LinearLayout. Only the bottom margin
        // goes to the block, while the top margin goes to the cancel button below.
        val params = view.layoutParams as LayoutParams
        params.bottomMargin = bottomMargin
        view.layoutParams = params

        // The cancel button's parent must be a RelativeLayout, or this cast throws.
        val cancelParams = rootView!!.findViewById<View>(R.id.cancelButton).layoutParams as RelativeLayout.LayoutParams
        cancelParams.topMargin = topMargin
        rootView!!.findViewById<View>(R.id.cancelButton).layoutParams = cancelParams
    }

    fun setParentClickListener() {
        // Does nothing when the view is not attached, and requires a LinearLayout parent when it
        // is.
        val parent = this.parent ?: return
        // Empty listener: clicks on the parent are consumed and do nothing
        (parent as LinearLayout).setOnClickListener {  }
    }

    override fun onClick(view: View) {
        // Reads the current entry from the screen, so text set from elsewhere counts as typed
        // input.
        input = display!!.text.toString()
        // Digit keys carry their value as text, image keys as their tag
        val id = when (view) {
            is Button -> view.text.toString()
            else -> view.tag.toString()
        }

        // A key tagged "clear" empties the entry, and a key tagged "back" drops the last
        // character. Any other key text or tag is appended as is.
        if (id == "clear") {
            display!!.text = ""
            input = ""
        } else if (id == "back") {
            // Backspace on an empty display is ignored, so substring is never called on an empty
            // string.
            if (display!!.text.toString() != "") {
                input = input!!.substring(0, input!!.length - 1)
                display!!.text = input
            }
        } else {
            display!!.append(id)
        }

        input = display!!.text.toString()
        // Checks on reaching exactly four characters. With one digit left the entry is compared at
        // once, and keys that add text are never blocked.
        if (input!!.length == 4) {
            verifyPassword()
        }
    }

    fun verifyPassword() {
        // This is a plain string equality check, so a password that was never set never matches.
        if (password == input) {
            display!!.text = ""
            input = ""
            // The display is cleared before unlocking, so a reused keypad starts empty.
            listener!!.onUnlocked()
        } else {
            display!!.setTextColor(Color.RED)
            display!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))

            try {
                if (vibrateOnError) {
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(200)
                }

                // Keeps the red text visible for 200 ms and then resets it. postDelayed returns
                // false when the message cannot be queued, in which case the reset happens
                // immediately.
                val posted = LauncherPackageResolver.mainHandler().postDelayed({
                    display!!.text = ""
                    display!!.setTextColor(textColor)
                }, 200)

                if (!posted) {
                    display!!.text = ""
                    display!!.setTextColor(textColor)
                }
            } catch (e: Exception) {
                display!!.text = ""
                display!!.setTextColor(textColor)
            }

            // Cleared at once even while the red text is still shown. The next key press re-reads
            // the display anyway.
            input = ""
        }
    }

    override fun onFingerprintSucceeded() {
        listener!!.onUnlocked()
    }

    override fun animateFingerprintIcon() {
        fingerPrintView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
    }

    override fun showFingerprintError() {
        // The red tint is not cleared anywhere in this class.
        fingerPrintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }

    override fun showFingerprintHint(type: Int, message: String?) {
        messageView!!.visibility = View.VISIBLE
        // The locked-sensor code maps to a fixed string resource. Any other hint shows its
        // message, or an empty line when it is null.
        val text = if (type == FingerPrintView.FingerPrintListener.lockedErrorCode()) context.getString(R.string.fp_sensor_locked) else (message ?: "")
        messageView!!.text = text
    }

    fun startFingerprint(fragmentActivity: FragmentActivity) {
        // Does nothing before bindViews or when fingerprints are disabled. It can restart
        // listening after stopFingerprint.
        if (fingerPrintView != null && fingerPrintEnabled) {
            fingerPrintView!!.startListening(fragmentActivity, this, textColor)
        }
    }

    fun stopFingerprint() {
        fingerPrintView?.stopListening()
    }
}
