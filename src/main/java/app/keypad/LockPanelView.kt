/*
 * Builds a pattern lock screen inside a vertical LinearLayout: setup stores the listener, expected
 * pattern and theme colors, then one of the setupWith methods inflates the layout, themes it and
 * wires the pattern and fingerprint views. A finished pattern goes through patternListener to
 * verifyPattern, which either reports the unlock to the LockListener or flashes the pattern as
 * wrong and clears it. Fingerprint callbacks arrive through the FingerPrintListener overrides and
 * update the fingerprint icon and the hint text. Because listener and password are lateinit and
 * the colors default to zero, setup has to be called before any setupWith method.
 */
package app.keypad

import app.upgrade.LauncherPackageResolver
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.al.pattern.MaterialLockView
import g.app.gl.fingerprint.FingerPrintView

/**
 * Lock panel view with a pattern view and an optional fingerprint view.
 */
class LockPanelView(
    context: Context
) : LinearLayout(context), FingerPrintView.FingerPrintListener {

    /**
     * Set by every setupWith method; the other methods look their child views up through it.
     */
    private lateinit var rootView: View
    private lateinit var patternView: MaterialLockView
    /**
     * Compared with the simple pattern string reported by the pattern view.
     */
    private lateinit var password: String
    private var accentColor = 0
    private var backgroundColor = 0
    private var stealthMode = false
    private var vibrateOnError = false
    private var fingerPrintEnabled = false
    private var themeIndex = 0
    /**
     * First color of the top-to-bottom gradient on R.id.frame, and the fallback color when an icon
     * gives no usable color; setup overwrites it.
     */
    private var defaultColor = -32768

    private var hintText: TextView? = null
    private var fingerPrintView: FingerPrintView? = null
    /**
     * Holds the last completed pattern; it is reset to an empty string after each check, so the
     * entered pattern is not kept.
     */
    private var enteredPattern: String? = null

    private lateinit var listener: LockListener

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    /**
     * Inflates the panel with a 10dp bottom margin under the pattern and hides imageView3.
     */
    fun setupWithActivity(activity: FragmentActivity) {
        // The layout is inflated without a parent and then added as this view's only child,
        // filling it.
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_lock_panel, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        patternView = rootView.findViewById(R.id.pattern)
        setMargins(patternView, 0, dpToPx(10))

        // backgroundColor comes from setup, so without setup this sets the color to 0.
        setBackgroundColor(backgroundColor)
        applyDefaultGradient()

        // Hide imageView3
        val imageView3 = rootView.findViewById<View>(R.id.imageView3)
        imageView3.visibility = View.GONE

        // initViews has to run before applyAccentColor, because applyAccentColor dereferences
        // hintText, which initViews assigns.
        initViews(activity, doFingerprint = true)
        applyAccentColor()
    }

    /**
     * Inflates the panel with the given margins and hides imageView3.
     */
    fun setupWithActivityAndMargins(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_lock_panel, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        patternView = rootView.findViewById(R.id.pattern)
        setMargins(patternView, topMargin, bottomMargin)

        setBackgroundColor(backgroundColor)
        applyDefaultGradient()

        // Hide imageView3
        val imageView3 = rootView.findViewById<View>(R.id.imageView3)
        imageView3.visibility = View.GONE

        initViews(activity, doFingerprint = true)
        applyAccentColor()
    }

    /**
     * Configure the view with theme settings. Call this before the other setup methods.
     */
    fun setup(
        listener: LockListener,
        password: String,
        themeIndex: Int,
        vibrate: Boolean,
        stealth: Boolean,
        fingerPrint: Boolean,
        defaultColor: Int
    ) {
        this.listener = listener
        this.password = password
        this.vibrateOnError = vibrate
        this.themeIndex = themeIndex
        this.defaultColor = defaultColor

        val colorPair = ThemeHelper.getThemeColorPair(themeIndex)
        // Index 0 of the theme pair is used as the background color and index 1 as the accent
        // color.
        this.backgroundColor = colorPair[0]
        this.accentColor = colorPair[1]
        this.stealthMode = stealth
        this.fingerPrintEnabled = fingerPrint
    }

    /**
     * Needs rootView and patternView from a setupWith method, and listener from setup, which the
     * forgot click calls.
     */
    fun initViews(activity: FragmentActivity, doFingerprint: Boolean) {
        hintText = rootView.findViewById(R.id.txt_gesture)
        patternView.setInStealthMode(stealthMode)
        patternView.setTactileFeedbackEnabled(vibrateOnError)
        patternView.setOnPatternListener(patternListener)

        val txt = rootView.findViewById<View>(R.id.txt_failed)
        // A click on txt_failed forwards to onForgot; the view does nothing else with it.
        txt.setOnClickListener { listener.onForgot() }

        fingerPrintView = rootView.findViewById(R.id.imageView)

        // fingerPrintView is always looked up, but listening starts only when both the caller and
        // setup allow it.
        if (doFingerprint && fingerPrintEnabled) {
            fingerPrintView!!.startListening(activity, this, accentColor)
        }
    }

    /**
     * Converts using display density; for example, at density 2.0, 10dp becomes 20px, and
     * fractional results are truncated by toInt.
     */
    private fun dpToPx(dp: Int): Int {
        val metrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
    }

    /**
     * The top margin goes to txt_failed, not to the view passed in; only the bottom margin is
     * applied to view. The view's params must be LinearLayout.LayoutParams and txt_failed's must
     * be RelativeLayout.LayoutParams, or the casts throw.
     */
    fun setMargins(view: View, top: Int, bottom: Int) {
        val patLay = view.layoutParams as LinearLayout.LayoutParams
        patLay.bottomMargin = bottom
        view.layoutParams = patLay
        val textLay = rootView.findViewById<View>(R.id.txt_failed).layoutParams as RelativeLayout.LayoutParams
        textLay.topMargin = top
        rootView.findViewById<View>(R.id.txt_failed).layoutParams = textLay
    }

    /**
     * Only onPatternComplete adds behavior; the other overrides just delegate to the base
     * listener.
     */
    internal var patternListener: MaterialLockView.PatternListener = object : MaterialLockView.PatternListener() {
        override fun onPatternChanged(pattern: List<*>, simplePattern: String) {
            super.onPatternChanged(pattern, simplePattern)
        }

        override fun onPatternStart() {
            super.onPatternStart()
        }

        override fun onPatternComplete(pattern: List<*>, simplePattern: String) {
            enteredPattern = simplePattern
            // Verification runs before the base callback, so the wrong display mode and the
            // delayed clear are already set when super runs.
            verifyPattern()
            super.onPatternComplete(pattern, simplePattern)
        }

        override fun onPatternCleared() {
            super.onPatternCleared()
        }
    }

    /**
     * On a match the listener is told at once; otherwise the pattern is shown as wrong, the device
     * optionally vibrates for 200 ms, and the pattern is cleared 200 ms later.
     */
    fun verifyPattern() {
        if (enteredPattern == password) {
            enteredPattern = ""
            listener.onUnlocked()
        } else {
            patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong)
            try {
                if (vibrateOnError) {
                    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200)
                }
                // postDelayed returns false when the runnable could not be queued; the pattern is
                // then cleared immediately so the wrong pattern does not stay on screen.
                if (!LauncherPackageResolver.mainHandler().postDelayed({ patternView.clearPattern() }, 200)) {
                    patternView.clearPattern()
                }
            } catch (e: Exception) {
                // Any exception from the vibrator or the handler still clears the pattern.
                patternView.clearPattern()
            }
            enteredPattern = ""
        }
    }

    fun applyAccentColor() {
        // Throws if initViews has not run yet, because hintText is only assigned there.
        hintText!!.setTextColor(accentColor)
        patternView.setCircleclr(accentColor)
    }

    /**
     * Paints R.id.frame from defaultColor at the top to transparent at the bottom.
     */
    fun applyDefaultGradient() {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(defaultColor, Color.TRANSPARENT)
        )
        rootView.findViewById<View>(R.id.frame).background = gradient
        // Strongly red colors switch txt_failed to white, for example (230, 40, 40). The text
        // color is never reset, so a later non-red gradient leaves it white.
        if (Color.red(defaultColor) > 200 && Color.green(defaultColor) < 90 && Color.blue(defaultColor) < 90) {
            (rootView.findViewById<View>(R.id.txt_failed) as TextView).setTextColor(Color.WHITE)
        }
    }

    // --- FingerPrintListener ---
    override fun showFingerprintError() {
        // Tints the fingerprint icon red over its existing pixels with SRC_ATOP; nothing here
        // removes the tint.
        fingerPrintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }

    override fun animateFingerprintIcon() {
        fingerPrintView!!.startAnimation(
            AnimationUtils.loadAnimation(context, R.anim.shake)
        )
    }

    override fun onFingerprintSucceeded() {
        listener.onUnlocked()
    }

    override fun showFingerprintHint(code: Int, message: String?) {
        hintText!!.visibility = View.VISIBLE
        // An auth-failed code replaces the supplied message with the app's own string; a null
        // message shows as empty text.
        val msg = if (code == FingerPrintView.FingerPrintListener.authFailedCode())
            context.getString(R.string.auth_failed)
        else message
        hintText!!.text = msg ?: ""
    }

    /**
     * Start fingerprint listening if it is enabled
     */
    fun startFingerprintListening(activity: FragmentActivity) {
        // fingerPrintView stays null until initViews runs, so this does nothing before a setupWith
        // method.
        if (fingerPrintView != null && fingerPrintEnabled) {
            fingerPrintView!!.startListening(activity, this, accentColor)
        }
    }

    /**
     * Stop fingerprint listening
     */
    fun stopFingerprintListening() {
        // Does nothing when no setupWith method has run yet.
        fingerPrintView?.stopListening()
    }

    /**
     * Gives the parent layout an empty click listener so clicks on it are consumed
     */
    fun attachParentClickListener() {
        // The parent must be a LinearLayout, or the cast throws.
        if (parent == null) return
        (parent as LinearLayout).setOnClickListener {}
    }

    /**
     * Inflates the panel with the given margins, without theming and without fingerprint.
     */
    fun setupWithoutFingerprint(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        // Unlike the other setupWith methods, this one applies no background, gradient or accent
        // color, and imageView3 stays as the layout defines it.
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_lock_panel, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        patternView = rootView.findViewById(R.id.pattern)
        setMargins(patternView, topMargin, bottomMargin)

        initViews(activity, doFingerprint = false)
    }

    /**
     * Inflates the panel with the given margins and shows the lock icon in imageView3.
     */
    fun setupWithLogo(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_lock_panel, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        patternView = rootView.findViewById(R.id.pattern)
        setMargins(patternView, topMargin, bottomMargin)

        setBackgroundColor(backgroundColor)
        applyDefaultGradient()

        val logo = rootView.findViewById<ImageView>(R.id.imageView3)
        logo.setImageResource(R.drawable.ic_lock)

        // Unlike setupWithActivity, imageView3 stays visible here and shows the lock drawable.
        initViews(activity, doFingerprint = true)
        applyAccentColor()
    }

    /**
     * Inflates the panel with the given margins and a custom icon drawable in imageView3.
     * @param shouldSetBackgroundColor whether the gradient color is taken from the icon
     */
    fun setupWithIconDrawable(activity: FragmentActivity, shouldSetBackgroundColor: Boolean, topMargin: Int, bottomMargin: Int, icon: Drawable) {
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_lock_panel, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        patternView = rootView.findViewById(R.id.pattern)
        setMargins(patternView, topMargin, bottomMargin)

        // Runs before applyIconAndTint so that hintText exists when applyAccentColor dereferences
        // it.
        initViews(activity, doFingerprint = true)
        applyIconAndTint(shouldSetBackgroundColor, icon)
    }

    /**
     * Applies the icon drawable to imageView3 and calculates the gradient color from it.
     * Falls back to the default gradient if the color can't be taken from the icon.
     */
    fun applyIconAndTint(shouldSetBackgroundColor: Boolean, icon: Drawable?) {
        // Clears any drawn pattern and the hint, so the panel can be re-themed after setup.
        patternView.clearPattern()
        rootView.findViewById<ImageView>(R.id.imageView3).setImageDrawable(icon)
        hintText?.text = ""

            // With tinting off, the theme defaults are applied and the icon only changes
            // imageView3.
            if (!shouldSetBackgroundColor) {
                applyDefaultGradient()
                setBackgroundColor(backgroundColor)
                applyAccentColor()
                return
            }
            // A null icon, or one without an intrinsic size (reported as -1), makes the bitmap
            // step throw; the outer catch then falls back to the default gradient.
            try {
                val bitmap = Bitmap.createBitmap(
                    icon!!.intrinsicWidth,
                    icon.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                icon.draw(canvas)
                canvas.save()

                var exacts: Int
                try {
                    // Samples one pixel a quarter of the way in on each axis, for example (12, 12)
                    // in a 48×48 icon; a pixel with alpha below 200 is replaced by defaultColor.
                    var clr = bitmap.getPixel(bitmap.width / 4, bitmap.height / 4)
                    if (Color.alpha(clr) < 200) clr = defaultColor
                    exacts = clr
                } catch (e: Exception) {
                    exacts = defaultColor
                }

                val rgb = Color.red(exacts) + Color.green(exacts) + Color.blue(exacts)
                // Colors that are too bright or too dark fall back to defaultColor. For example,
                // (230, 230, 230) sums to 690, which is above 665, and (20, 30, 40) sums to 90,
                // which is below 100; (120, 60, 200) sums to 380 and is kept.
                if (rgb > 665 || rgb < 100) exacts = defaultColor

                val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(exacts, Color.TRANSPARENT)
                )
                rootView.findViewById<View>(R.id.frame).background = gradient
                if (Color.red(exacts) > 200 && Color.green(exacts) < 90 && Color.blue(exacts) < 90) {
                    (rootView.findViewById<View>(R.id.txt_failed) as TextView).setTextColor(Color.WHITE)
                }
                setBackgroundColor(backgroundColor)
            } catch (e: Exception) {
                applyDefaultGradient()
                setBackgroundColor(backgroundColor)
            }
            // Both the success path and the fallback path end by applying the accent color, as the
            // early-return branch does.
            applyAccentColor()
    }
}
