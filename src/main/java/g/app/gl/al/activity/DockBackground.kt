/*
 * Lets the user edit the dock background: fill and stroke colours, stroke width, four corner
 * radii, a margin on each side, and whether the dock reaches behind the navigation bar. onCreate
 * makes the window transparent over the wallpaper and inflates the layout. initViews then loads
 * stored values from LauncherState.prefs into seek bars, switches and colour swatches, attaches
 * listeners, and builds one GradientDrawable that the preview view shares. Listeners change that
 * drawable in place so the preview follows each edit. onStop writes every value back and, if the
 * `changed` flag was set, unlocks the host.
 */
package g.app.gl.al.activity

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import colorpicker.ColorPickerDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.al.custom.MySwitch

class DockBackground : AppCompatActivity() {
    private lateinit var strokeSeekBar: SeekBar
    private lateinit var rightTopSeekBar: SeekBar
    private lateinit var rightBottomSeekBar: SeekBar
    private lateinit var leftTopSeekBar: SeekBar
    private lateinit var leftBottomSeekBar: SeekBar
    /**
     * Both maxima stay zero until loadDockDimensions runs at the start of initViews, which sets
     * them before they are applied to the seek bars.
     */
    private var strokeMaxPx = 0
    private var cornerMaxPx = 0
    private lateinit var topSwitch: MySwitch
    private lateinit var bottomSwitch: MySwitch
    private lateinit var rightSwitch: MySwitch
    private lateinit var leftSwitch: MySwitch
    private lateinit var navbarSwitch: MySwitch
    private var colorPickerDialog: ColorPickerDialog? = null
    private var strokeColor = 0
    private var bkColor = 0
    private lateinit var strokeColorView: View
    private lateinit var backgroundColorView: View
    private lateinit var previewView: View

    /**
     * Set only when the user finishes an edit: a slider drag ends, a switch flips, or a colour is
     * picked. savePreferences reads it to decide whether to unlock the host.
     */
    private var changed = false

    /**
     * These mirror the corner seek bars because updateShape rebuilds the radii array from these
     * fields. The stroke width has no field and is read from strokeSeekBar.progress instead.
     */
    private var leftTopRadius = 0
    private var rightTopRadius = 0
    private var leftBottomRadius = 0
    private var rightBottomRadius = 0

    /**
     * Stays null until createShapeDrawable runs at the end of initViews, which is why every later
     * use goes through ?.
     */
    var shapeDrawable: GradientDrawable? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to everything inflated afterwards.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        // FLAG_SHOW_WALLPAPER, together with the transparent background set below, lets the
        // wallpaper show through behind the preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.navigationBarColor = getColorCompat(R.color.won2)
        }
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        setContentView(R.layout.activity_dock_background)

        val optionsView = findViewById<View>(R.id.el)
        optionsView.setBackgroundColor(ThemeHelper.getBackgroundColor())
        findViewById<View>(R.id.dp).setBackgroundResource(ThemeHelper.getThemeIcon())
        findViewById<View>(R.id.fx).setBackgroundResource(ThemeHelper.getThemeIcon())

        // These calls need the views inflated by setContentView, so they must come after it.
        hideActionBar()
        applyStatusBarPadding()
        initViews()
    }

    private fun initViews() {
        val prefs = LauncherState.prefs
        // Must run before the seek bar maxima are assigned below, or every maximum would be zero.
        loadDockDimensions()
        // This view is shown only when the stored ISNAVINDISP flag is true.
        findViewById<View>(R.id.eq).visibility =
            if (isNavInDisplay()) View.VISIBLE else View.GONE
        strokeSeekBar = findViewById(R.id.ey)
        rightTopSeekBar = findViewById(R.id.eo)
        rightBottomSeekBar = findViewById(R.id.ek)
        leftTopSeekBar = findViewById(R.id.`as`)
        leftBottomSeekBar = findViewById(R.id.aq)
        topSwitch = findViewById(R.id.fn)
        leftSwitch = findViewById(R.id.ar)
        rightSwitch = findViewById(R.id.em)
        bottomSwitch = findViewById(R.id.d_)
        navbarSwitch = findViewById(R.id.ep)
        strokeColorView = findViewById(R.id.ez)
        backgroundColorView = findViewById(R.id.d0)
        previewView = findViewById(R.id.dt)
        // Maxima are set before progress because SeekBar clamps progress to its max. For example,
        // with a corner max of 80, a stored radius of 100 appears on the bar as 80.
        strokeSeekBar.max = strokeMaxPx
        rightTopSeekBar.max = cornerMaxPx
        rightBottomSeekBar.max = cornerMaxPx
        leftTopSeekBar.max = cornerMaxPx
        leftBottomSeekBar.max = cornerMaxPx
        rightTopRadius = prefs.getInt("DOCKBKrighttop", 0)
        rightBottomRadius = prefs.getInt("DOCKBKrightbottom", 0)
        leftTopRadius = prefs.getInt("DOCKBKlefttop", 0)
        leftBottomRadius = prefs.getInt("DOCKBKleftbottom", 0)
        strokeSeekBar.progress = prefs.getInt("DOCKBKstrokesize", 0)
        rightTopSeekBar.progress = rightTopRadius
        rightBottomSeekBar.progress = rightBottomRadius
        leftTopSeekBar.progress = leftTopRadius
        leftBottomSeekBar.progress = leftBottomRadius
        strokeColor = prefs.getInt("DOCKBKstrokeclr", 0x10FFFFFF)
        bkColor = prefs.getInt("DOCKBKbkclr", 0x10FFFFFF)
        strokeColorView.setBackgroundColor(strokeColor)
        backgroundColorView.setBackgroundColor(bkColor)
        topSwitch.isChecked = prefs.getBoolean("DOCKBKmtop", false)
        leftSwitch.isChecked = prefs.getBoolean("DOCKBKmleft", false)
        rightSwitch.isChecked = prefs.getBoolean("DOCKBKmright", false)
        bottomSwitch.isChecked = prefs.getBoolean("DOCKBKmbottom", false)
        navbarSwitch.isChecked = prefs.getBoolean("DOCKBKdrawnavbar", true)
        // Listeners are attached only after the stored progress and checked states are loaded, so
        // loading neither fires them nor sets `changed`. onProgressChanged runs for any source of
        // change, but `changed` is set only when a drag ends.
        strokeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The stroke bar stores no field, because updateStrokeAndShape reads the width
                // straight from the bar's progress.
                updateStrokeAndShape()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        rightTopSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                rightTopRadius = progress
                updateShape()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        rightBottomSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                rightBottomRadius = progress
                updateShape()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        leftTopSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                leftTopRadius = progress
                updateShape()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        leftBottomSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                leftBottomRadius = progress
                updateShape()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        // One listener serves all five switches; it recomputes every margin no matter which switch
        // flipped.
        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { _, _ -> onSwitchCheckedChanged() }
        topSwitch.setOnCheckedChangeListener(checkedChangeListener)
        leftSwitch.setOnCheckedChangeListener(checkedChangeListener)
        rightSwitch.setOnCheckedChangeListener(checkedChangeListener)
        bottomSwitch.setOnCheckedChangeListener(checkedChangeListener)
        navbarSwitch.setOnCheckedChangeListener(checkedChangeListener)

        // This runs before createShapeDrawable, which reads the radii fields and colours that were
        // loaded above.
        updateLayoutMargins()
        createShapeDrawable()
    }

    /**
     * The result is truncated toward zero. For example, 80 dp at density 2.625 is 210 px.
     */
    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()

    private fun getColorCompat(colorRes: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(
            colorRes,
            null
        ) else resources.getColor(
            colorRes
        )

    /**
     * If no status bar height has been stored, 15 dp is used instead.
     */
    private fun getStatusHeight(): Int = LauncherState.prefs.getInt("STATUSHEIGHT", dpToPx(15))

    private fun onSwitchCheckedChanged() {
        updateLayoutMargins()
        changed = true
    }

    /**
     * Example: with no stored DOCKHEIGHT at density 2, the height is 160 px, so the corner max is
     * 80 px and the stroke max is 6 px.
     */
    private fun loadDockDimensions() {
        val prefs = LauncherState.prefs
        // Corner radii are limited to half the dock height
        cornerMaxPx = prefs.getInt("DOCKHEIGHT", dpToPx(80)) / 2
        strokeMaxPx = dpToPx(3)
    }

    private fun isNavInDisplay(): Boolean =
        LauncherState.prefs.getBoolean("ISNAVINDISP", false)

    /**
     * Preferences are saved on every stop, even when nothing was edited. Only the unlock depends
     * on `changed`.
     */
    override fun onStop() {
        savePreferences()
        super.onStop()
    }

    private fun savePreferences() {
        val state = LauncherState.instance
        state.prefs.edit()
            .putInt("DOCKBKstrokesize", strokeSeekBar.progress)
            .putInt("DOCKBKrighttop", rightTopSeekBar.progress)
            .putInt("DOCKBKrightbottom", rightBottomSeekBar.progress)
            .putInt("DOCKBKlefttop", leftTopSeekBar.progress)
            .putInt("DOCKBKleftbottom", leftBottomSeekBar.progress)
            .putInt("DOCKBKstrokeclr", strokeColor)
            .putInt("DOCKBKbkclr", bkColor)
            .putBoolean("DOCKBKmtop", topSwitch.isChecked)
            .putBoolean("DOCKBKmleft", leftSwitch.isChecked)
            .putBoolean("DOCKBKmright", rightSwitch.isChecked)
            .putBoolean("DOCKBKmbottom", bottomSwitch.isChecked)
            .putBoolean("DOCKBKdrawnavbar", navbarSwitch.isChecked)
            .apply()
        // The host must be non-null whenever `changed` is true; the !! throws otherwise.
        if (changed) {
            state.host!!.setLocked(false)
        }
    }


    private fun createShapeDrawable() {
        // The array order is described below; every corner uses the same x and y radius, so each
        // corner is a circular arc.
        shapeDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Radii pairs in order: top-left, top-right, bottom-right, bottom-left
            cornerRadii = floatArrayOf(
                leftTopRadius.toFloat(),
                leftTopRadius.toFloat(),
                rightTopRadius.toFloat(),
                rightTopRadius.toFloat(),
                rightBottomRadius.toFloat(),
                rightBottomRadius.toFloat(),
                leftBottomRadius.toFloat(),
                leftBottomRadius.toFloat()
            )
            setColor(bkColor)
            // The stroke width is the stroke seek bar's progress, taken directly as pixels.
            setStroke(strokeSeekBar.progress, strokeColor)
        }
        previewView.background = shapeDrawable
    }

    private fun updateShape() {
        // The whole eight-value array is rebuilt from the four radius fields each time, even if
        // only one corner moved.
        shapeDrawable?.cornerRadii = floatArrayOf(
            leftTopRadius.toFloat(),
            leftTopRadius.toFloat(),
            rightTopRadius.toFloat(),
            rightTopRadius.toFloat(),
            rightBottomRadius.toFloat(),
            rightBottomRadius.toFloat(),
            leftBottomRadius.toFloat(),
            leftBottomRadius.toFloat()
        )
        previewView.background = shapeDrawable
    }


    private fun updateLayoutMargins() {
        // The cast requires the preview's parent to be a RelativeLayout; any other layout
        // parameters throw ClassCastException.
        val previewParams = previewView.layoutParams as RelativeLayout.LayoutParams
        val margin = dpToPx(5)

        val prefs = LauncherState.prefs

        // Each enabled side gets a 5 dp margin; a disabled side gets 0.
        val top = if (topSwitch.isChecked) margin else 0
        val left = if (leftSwitch.isChecked) margin else 0
        val right = if (rightSwitch.isChecked) margin else 0
        val bottom = if (bottomSwitch.isChecked) margin else 0

        // When the dock is not drawn behind the navigation bar, keep the preview above it
        previewParams.setMargins(left, top, right, (if (navbarSwitch.isChecked) 0 else prefs.getInt(
            "NAVHEIGHT", 0)) + bottom)
        // The height shrinks by the top and bottom margins and grows by the navigation bar height
        // when the dock is drawn behind it. Example at density 2 with NAVHEIGHT 96, DOCKHEIGHT
        // 160, and top and bottom on: with the navbar switch checked, the bottom margin is 10 and
        // the height is 96+160-20=236. Unchecked, the bottom margin is 106 and the height is 140.
        previewParams.height =
            (if (navbarSwitch.isChecked) prefs.getInt("NAVHEIGHT", 0) else 0) + prefs.getInt("DOCKHEIGHT", dpToPx(80)) - top - bottom
        previewView.layoutParams = previewParams
    }

    private fun updateStrokeAndShape() {
        // Width and colour are both re-applied because setStroke takes them together. The stroke
        // slider and the stroke colour picker share this path.
        shapeDrawable?.setStroke(strokeSeekBar.progress, strokeColor)
        updateShape()
    }

    /**
     * Public with a single View parameter, which is the signature an android:onClick handler
     * needs.
     */
    fun strokeClr(view: View) {
        // Any open picker is dismissed first, so only one dialog is live and the field always
        // refers to it.
        colorPickerDialog?.dismiss()
        colorPickerDialog = ColorPickerDialog(this, strokeColor, object : ColorPickerDialog.ColorChooserListener {
            override fun onColorSelection(dialog: ColorPickerDialog, color: Int) {
                strokeColor = color
                strokeColorView.setBackgroundColor(strokeColor)
                updateStrokeAndShape()
                changed = true
            }
        })
        colorPickerDialog?.show()
    }


    fun backgroundClr(view: View) {
        colorPickerDialog?.dismiss()
        colorPickerDialog = ColorPickerDialog(this, bkColor, object : ColorPickerDialog.ColorChooserListener {
            override fun onColorSelection(dialog: ColorPickerDialog, color: Int) {
                bkColor = color
                backgroundColorView.setBackgroundColor(bkColor)
                // Only the fill colour changes here, so the corner radii are not rebuilt.
                shapeDrawable?.setColor(bkColor)
                previewView.background = shapeDrawable
                changed = true
            }
        })
        colorPickerDialog?.show()
    }

    /**
     * Flipping isChecked fires the shared switch listener, which updates the margins and sets
     * `changed`. The other toggles below work the same way.
     */
    fun topMOnOff(view: View) {
        topSwitch.isChecked = !topSwitch.isChecked
    }

    fun leftMOnOff(view: View) {
        leftSwitch.isChecked = !leftSwitch.isChecked
    }

    fun rightMOnOff(view: View) {
        rightSwitch.isChecked = !rightSwitch.isChecked
    }
    fun bottomMOnOff(view: View) {
        bottomSwitch.isChecked = !bottomSwitch.isChecked
    }
    fun navigationOnOff(view: View) {
        navbarSwitch.isChecked = !navbarSwitch.isChecked
    }


    private fun applyStatusBarPadding() {
        val padding = dpToPx(10)
        val statusHeight = getStatusHeight()
        val titleView = findViewById<View>(R.id.gj)
        // The top padding clears the status bar plus 20 dp. For example, at density 2 with
        // STATUSHEIGHT 50, the top padding is 50+40=90 px and the other sides are 20 px.
        titleView.setPadding(padding, statusHeight + 2 * padding, padding, 2 * padding)
        titleView.setBackgroundColor(ThemeHelper.getHighlightColor())
    }

    private fun hideActionBar() {
        // The action bar can be null, depending on the theme, so it is hidden only when present.
        val actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar.hide()
        }
    }

}
