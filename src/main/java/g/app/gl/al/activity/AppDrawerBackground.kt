/*
 * Lets the user pick the app drawer's background colour, its app label colour and how strongly the
 * wallpaper is dimmed, previewing each choice over the live wallpaper. Every choice is written to
 * LauncherState.prefs straight away, and the preview is repainted by re-reading those prefs.
 * onCreate themes the window and pushes the content below the status bar. The first onStart of
 * each new instance builds the previews. If the drawer colour or the dimming changed, onDestroy
 * asks the launcher host to refresh its apps.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import colorpicker.ColorPickerDialog

public class AppDrawerBackground : AppCompatActivity(), ColorPickerDialog.ColorChooserListener {

    private var alphaText: TextView? = null
    private var backgroundView: ImageView? = null
    private var transparencyDialog: AlertDialog? = null
private var lightTheme: Boolean = false
    /**
     * Seek bar value as a percentage of 255; for example, 128 gives 50.19, shown as 50.
     */
    private var alphaPercent: Double = 0.0

    /**
     * Set only by a drawer colour change or a changed dimming alpha, and read in onDestroy; app
     * label colour changes alone never set it.
     */
    private var colorChanged = false
    override fun onCreate(savedInstanceState: Bundle?) {


        val launcherState = LauncherState

        val themeInt = launcherState.prefs.getInt("THEME", 0)

        // THEME 0 means light; transparency picks its dialog theme from this.
        lightTheme = (themeInt == 0)

        val theme = ThemeHelper
        // setTheme has to come before super.onCreate so the theme is in effect when the layout is
        // inflated.
        setTheme(theme.getThemeStyle())
        super.onCreate(savedInstanceState)


        hideActionBar()
        // The transparent window with FLAG_SHOW_WALLPAPER lets the previews sit over the real
        // wallpaper.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        setContentView(R.layout.activity_appdrawer_background)

        findViewById<View>(R.id.mainColorscreen).setBackgroundColor(theme.getBackgroundColor())

        updateStatusBarLayout()
        // Resetting the shared flag lets this instance build its views on its first onStart, even
        // if an earlier instance cleared it.
        firstStart = true
    }


    private fun showDrawerColorPicker() {
        // The activity itself is the listener, so a pick goes to onColorSelection.
        ColorPickerDialog(this, LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE), this).show()
    }
    private fun showAppsColorPicker() {

        val launcherState = LauncherState

        ColorPickerDialog(
            this,
            launcherState.prefs.getInt("APPSCOLR", Color.WHITE),
            object: ColorPickerDialog.ColorChooserListener {
                override fun onColorSelection(dialog: ColorPickerDialog, selectedColor: Int) {

                    // The label colour is saved and previewed at once but leaves colorChanged
                    // untouched.
                    launcherState.prefs.edit().putInt("APPSCOLR", selectedColor).apply()
                    setAppsColor(selectedColor)
                }
            }
            ).show()
    }

    /**
     * SRC_ATOP tints only the image's non-transparent pixels, so the icon keeps its shape in the
     * chosen colour.
     */
    private fun setAppsColor(selectedColor: Int) {

        findViewById<View>(R.id.mainColorscreen2).setBackgroundColor(selectedColor)
        (findViewById<View>(R.id.t1) as TextView).setTextColor(selectedColor)

        val colorImage = findViewById<View>(R.id.imageView) as ImageView
        colorImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * This lives in the companion, so every instance of the activity shares it.
         */
        private var firstStart = true

    }

    override fun onStart() {
        super.onStart()
        // Later restarts keep the preview as it is instead of rebuilding it.
        if (firstStart) {
            setupViews()
        }
        firstStart = false
    }

    private fun hideActionBar() {

        supportActionBar?.hide()
    }

    private fun setupViews() {

        // Must run before refreshColors, because updateWallBackground dereferences backgroundView
        // with !!.
        initBackground()
        refreshColors()
        updateNavBarVisibility()
    }

    private fun saveChanges() {
        if (colorChanged) {
            val launcherState = LauncherState
            // Throws if no host is registered.
            launcherState.host!!.refreshApps()
        }
    }

    private fun getStatusHeight(): Int {
        // A stored STATUSHEIGHT overrides the computed value, though computeStatusBarHeight still
        // runs on every call as the default argument.
        return LauncherState.prefs.getInt("STATUSHEIGHT", computeStatusBarHeight())
    }

    override fun onDestroy() {
        saveChanges()
        // Cancelling an open alpha dialog here keeps it from outliving its activity window.
        transparencyDialog?.cancel()
        super.onDestroy()
    }


    private fun updateStatusBarLayout() {


        val params = findViewById<RelativeLayout>(R.id.top).layoutParams as (RelativeLayout.LayoutParams)
        // The top bar gets a top margin and the strip view a height, both equal to the status bar
        // height, so content clears the translucent status bar.
        params.setMargins(0, getStatusHeight(), 0, 0)
        findViewById<RelativeLayout>(R.id.top).layoutParams = params

        val params2 = findViewById<View>(R.id.view).layoutParams as (RelativeLayout.LayoutParams)
        params2.height = getStatusHeight()
        findViewById<View>(R.id.view).layoutParams = params2

    }

    private fun refreshColors() {
        // Any exception thrown while repainting is discarded, so the previews may be left partly
        // updated.
        try {

            updateWallBackground()

            // If no label colour is stored, black is used here.
            setAppsColor(LauncherState.prefs.getInt("APPSCOLR", Color.BLACK))


        } catch (e: Exception) {
        }

    }

    /**
     * Holds the last dimming colour applied; only its alpha is compared when the alpha dialog
     * closes.
     */
    private var wallColor = 0
    private fun updateWallBackground() {

        val launcherState = LauncherState
        // The dimming is black with the stored alpha, where 0 is clear and 255 is opaque; the
        // default 50 is about 20% black.
        wallColor = Color.argb(launcherState.prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0)
        backgroundView!!.setBackgroundColor(wallColor)

        // The drawer colour is drawn as the image, above the dimming background.
        backgroundView!!.setImageDrawable(ColorDrawable(launcherState.prefs.getInt("DRAWERCLR", Color.WHITE)))

    }

    override fun onColorSelection(dialog: ColorPickerDialog, color: Int) {
        val launcherState = LauncherState
        // Picking the colour already stored does nothing: no flag, no repaint.
        if (launcherState.prefs.getInt("DRAWERCLR", Color.WHITE) == color)
            return

        colorChanged = true
        launcherState.prefs.edit().putInt("DRAWERCLR", color).apply()
        findViewById<View>(R.id.colorBack).setBackgroundColor(color)
        // Keep the apps colour readable against an opaque drawer colour
        if (Color.alpha(color) > 100) {

            if (Color.red(color) + Color.green(color) + Color.blue(color) < 385) {
                val currentAppsColor = launcherState.prefs.getInt("APPSCOLR", Color.WHITE)
                if (Color.red(currentAppsColor) + Color.green(currentAppsColor) + Color.blue(currentAppsColor) < 45) {


                    launcherState.prefs.edit().putInt("APPSCOLR", Color.WHITE).apply()
                }
            } else {
                val currentAppsColor = launcherState.prefs.getInt("APPSCOLR", Color.WHITE)
                if (Color.red(currentAppsColor) + Color.green(currentAppsColor) + Color.blue(currentAppsColor) > 720) {


                    launcherState.prefs.edit().putInt("APPSCOLR", Color.BLACK).apply()
                }
            }
        }
        // refreshColors re-reads APPSCOLR, so a label colour forced above shows at once.
        refreshColors()
        updateNavBarVisibility()
    }
    private fun initBackground() {

        backgroundView = findViewById(R.id.background)
        findViewById<View>(R.id.colorBack).setBackgroundColor(LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE))
    }
    private fun updateNavBarVisibility() {
        val launcherState = LauncherState
        // While ISINVISNAV is set, the status strip shows only behind an opaque near-white drawer.
        // Its 0x20000000 fill is black at alpha 32. Otherwise the strip is hidden. When the flag
        // is off, the strip is painted with STATUSBARCLR and its visibility is left as it was.
        if (launcherState.prefs.getBoolean("ISINVISNAV", true)) {
            val color = launcherState.prefs.getInt("DRAWERCLR", Color.WHITE)
            if (Color.alpha(color) > 100 && Color.red(color) + Color.green(color) + Color.blue(color) > 720) {
                findViewById<View>(R.id.view).visibility = View.VISIBLE
                findViewById<View>(R.id.view).setBackgroundColor(0x20000000)
            } else {

                findViewById<View>(R.id.view).visibility = View.INVISIBLE
            }
        } else {

            findViewById<View>(R.id.view).setBackgroundColor(launcherState.prefs.getInt("STATUSBARCLR", Color.BLACK))
        }
    }
/**
 * The View argument is unused; it only opens the drawer colour picker.
 */
fun gridbackground(v: View) {
        showDrawerColorPicker()
    }

    fun optionClr(v: View) {
        showAppsColorPicker()
    }
    private fun computeStatusBarHeight(): Int {
        val resources = this.resources
        // getIdentifier returns 0 when the platform dimension isn't found. The fallback is then 24
        // dp from API 23 on, or 25 dp before, scaled by density and rounded up; for example, 24 ×
        // 2.75 gives 66 px.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else Math.ceil(((if (Build.VERSION.SDK_INT >= 23) 24 else 25) * resources.displayMetrics.density)
            .toDouble()).toInt()
    }

    fun transparency(v: View) {
        // The dialog theme follows lightTheme, which onCreate derives from the THEME pref.
        val builder = AlertDialog.Builder(this, if(lightTheme) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        val i = this.layoutInflater
        val dialogView = i.inflate(R.layout.custom_alpha_background, null, false)

        builder.setView(dialogView)
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.cancel()

        }
        transparencyDialog = builder.create()
        // The seek bar and its label are set up before the dialog is shown.
        setupAlphaDialog(dialogView!!)
        transparencyDialog!!.show()
        // Cancelling also dismisses, so both the Cancel button and a back press reach
        // onAlphaDialogDismissed.
        transparencyDialog!!.setOnDismissListener { dialog -> onAlphaDialogDismissed(dialog) }
    }
    private fun setupAlphaDialog(v: View) {
        alphaText = v.findViewById(R.id.textView)
        val mSeekBar = v.findViewById<SeekBar>(R.id.seekBarScore)
        mSeekBar.max = 255
        val launcherState = LauncherState
        val hex = launcherState.prefs.getInt("BACKALPHAWALL", 50)
        // With the default 50, this gives 50 / 255 × 100 = 19.6, shown as 19%.
        alphaPercent = hex.toString().toDouble() / 255 * 100

        val intAlphaPercent = alphaPercent.toInt()
        // The progress is set before the listener is attached, so this initial value fires no
        // callback.
        mSeekBar.progress = hex
        alphaText!!.text = String.format(getString(R.string.PercentageInt), intAlphaPercent)
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progresValue: Int, fromUser: Boolean) {

                this@AppDrawerBackground.alphaPercent = progresValue.toString().toDouble() / 255 * 100

                val intAlphaPercent = alphaPercent.toInt()

                alphaText!!.text = String.format(getString(R.string.PercentageInt), intAlphaPercent)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Only the final position is saved when the drag ends; moves during the drag just
            // update the label.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == null)
                    return
                val launcherState = LauncherState
                launcherState.prefs.edit().putInt("BACKALPHAWALL", seekBar.progress).apply()
            }

        })
    }

    private fun onAlphaDialogDismissed(dialog: DialogInterface){
        val launcherState = LauncherState
        val wallBackAlpha = launcherState.prefs.getInt("BACKALPHAWALL", 50)

        // If the saved alpha equals the one already applied, the preview is not redrawn and
        // nothing is flagged.
        if(wallBackAlpha == Color.alpha(wallColor))
            return

        colorChanged = true
        updateWallBackground()
    }
}
