/*
 * Lets the user choose where on the home screen gestures are picked up: a position (top, bottom or
 * fill), a vertical and a horizontal inset size, and a home-only switch. After the first layout
 * pass it measures the region view, reads the saved choices from LauncherState.prefs and turns
 * them into padding on that view as a live preview. Each option handler stores the clicked view's
 * tag, clears the other buttons in its group and calls computePadding, which ends in
 * applySelectionStyles. Tags double as stored preference values, so tag strings, when branches and
 * defaults must match. Changed values are committed in onStop.
 */
package g.app.gl.al.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.al.custom.MySwitch

class GestureRegion : AppCompatActivity() {

    // gestures region
    private lateinit var rootLayout: ViewGroup
    private lateinit var optionsLayout: ViewGroup
    /**
     * Pixel paddings, written only by computePadding and applied to rootLayout in
     * applySelectionStyles.
     */
    private var paddingTop = 0
    private var paddingBottom = 0
    private var paddingLeft = 0
    private var paddingRight = 0
    /**
     * Visible size of rootLayout, measured once in initViews; it stays zero until then, so any
     * padding computed earlier would be zero.
     */
    private var regionHeight = 0
    private var regionWidth = 0

    // saved user config
    private var position: String? = null
    private var verticalSize: String? = null
    private var horizontalSize: String? = null

    // region config buttons
    private lateinit var topButton: TextView
    private lateinit var bottomButton: TextView
    private lateinit var fillButton: TextView
    private lateinit var noneVerticalButton: TextView
    private lateinit var smallVerticalButton: TextView
    private lateinit var mediumVerticalButton: TextView
    private lateinit var largeVerticalButton: TextView
    private lateinit var noneHorizontalButton: TextView
    private lateinit var smallHorizontalButton: TextView
    private lateinit var mediumHorizontalButton: TextView
    private lateinit var homeOnlySwitch: MySwitch


    /**
     * Must run after layout, because getGlobalVisibleRect gives an empty rect before the view is
     * measured; the global layout listener in onCreate calls it.
     */
    private fun initViews() {
        val rect = Rect()
        rootLayout.getGlobalVisibleRect(rect)
        regionHeight = rect.height()
        regionWidth = rect.width()
        position = LauncherState.prefs.getString("HOMEGESPOSITION", "fill")
        verticalSize = LauncherState.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical")
        horizontalSize = LauncherState.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
        topButton = optionsLayout.findViewWithTag("top")
        bottomButton = optionsLayout.findViewWithTag("bottom")
        fillButton = optionsLayout.findViewWithTag("fill")
        noneVerticalButton = optionsLayout.findViewWithTag("noneVertical")
        smallVerticalButton = optionsLayout.findViewWithTag("smallVertical")
        mediumVerticalButton = optionsLayout.findViewWithTag("mediumVertical")
        largeVerticalButton = optionsLayout.findViewWithTag("largeVertical")
        noneHorizontalButton = optionsLayout.findViewWithTag("noneHorizontal")
        smallHorizontalButton = optionsLayout.findViewWithTag("smallHorizontal")
        mediumHorizontalButton = optionsLayout.findViewWithTag("mediumHorizontal")
        homeOnlySwitch = findViewById(R.id.gestures_main_home_switch)
        homeOnlySwitch.isChecked = LauncherState.prefs.getBoolean("HOMEGESONMAINHONLY", false)

        // Top and bottom fix the vertical padding at half the height, so the size buttons are
        // disabled; fill mode instead disables the none horizontal option.
        if (position != "fill") {
            setSizeOptionsEnabled(false)
        }
        else {
            setNoneHorizontalEnabled(false)
        }

        computePadding()
    }

    /**
     * Width 1080 with smallHorizontal gives 1080 / 8 = 135 on each side; any other value,
     * including null, takes the else branch: 135 * 2 = 270. Division comes first, so width 1085
     * also gives 135 and 270.
     */
    private fun computePadding() {
        // paddingHorizontal
        when (horizontalSize) {
            "noneHorizontal" -> {
                paddingRight = 0
                paddingLeft = 0
            }
            "smallHorizontal" -> {
                paddingRight = regionWidth / 8
                paddingLeft = regionWidth / 8
            }

            else -> {
                paddingRight = regionWidth / 8 * 2
                paddingLeft = regionWidth / 8 * 2
            }
        }

        // paddingVertical
        when (position) {
            "top" -> {
                // Top keeps the upper half: with height 2000 the bottom padding is 1000, so the
                // region covers only the top 1000 pixels.
                paddingTop = 0
                paddingBottom = regionHeight / 2
            }

            "bottom" -> {
                paddingBottom = 0
                paddingTop = regionHeight / 2
            }

            else -> when (verticalSize) {
                "noneVertical" -> {
                    paddingBottom = 0
                    paddingTop = 0
                }
                "smallVertical" -> {
                    paddingBottom = regionHeight / 8
                    paddingTop = regionHeight / 8
                }

                "mediumVertical" -> {
                    paddingBottom = regionHeight / 8 * 2
                    paddingTop = regionHeight / 8 * 2
                }

                else -> {
                    // Covers largeVertical and any unknown value: 2000 / 8 * 3 = 750 on each side,
                    // leaving the middle 500 pixels.
                    paddingBottom = regionHeight / 8 * 3
                    paddingTop = regionHeight / 8 * 3
                }
            }
        }

        // Ending here means each handler gets both the highlight and the padding preview just by
        // calling computePadding.
        applySelectionStyles()
    }

    /**
     * Only the title is dimmed; the buttons are just disabled, so the currently selected size
     * keeps its highlight.
     */
    private fun setSizeOptionsEnabled(enabled: Boolean) {
        findViewById<View>(R.id.vertical_size_title).isEnabled = enabled
        findViewById<View>(R.id.vertical_size_title).alpha = if (enabled) 1.0f else 0.5f
        noneVerticalButton.isEnabled = enabled
        smallVerticalButton.isEnabled = enabled
        mediumVerticalButton.isEnabled = enabled
        largeVerticalButton.isEnabled = enabled
    }

    // hide the action bar on the activity
    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Uses the same defaults as initViews, so an unset preference compares equal to the loaded
     * value; true if any of the four settings differs.
     */
    private fun hasPendingChanges(): Boolean {
        return !(LauncherState.prefs.getString("HOMEGESPOSITION", "fill") == position &&
                LauncherState.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical") == verticalSize &&
                LauncherState.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal") == horizontalSize &&
                LauncherState.prefs.getBoolean("HOMEGESONMAINHONLY", false) == homeOnlySwitch.isChecked)
    }

    /**
     * Clearing the background drops any highlight; applySelectionStyles re-highlights this button
     * only when it is the current horizontalSize.
     */
    private fun setNoneHorizontalEnabled(enabled: Boolean) {
        noneHorizontalButton.background = null
        noneHorizontalButton.alpha = if (enabled) 1.0f else 0.5f
        noneHorizontalButton.isEnabled = enabled
    }

    private fun saveSettings() {
        // commit writes synchronously, so the values are stored before onStop goes on to call the
        // host.
        LauncherState.prefs.edit().putString(
            "HOMEGESPOSITION",
            position
        ).putString(
            "HOMEGESVERTICALSIZE",
            verticalSize
        ).putString(
            "HOMEGESHORIZONTALSIZE",
            horizontalSize
        ).putBoolean(
            "HOMEGESONMAINHONLY",
            homeOnlySwitch.isChecked
        ).commit()
    }

    // highlight the selected options and apply the region padding
    private fun applySelectionStyles() {
        // Each stored value is itself a view tag, so the lookup finds the button to highlight;
        // unhighlighting the others is left to the click handlers.
        optionsLayout.findViewWithTag<View>(verticalSize).setBackgroundResource(R.drawable.option_selected)
        optionsLayout.findViewWithTag<View>(horizontalSize).setBackgroundResource(R.drawable.option_selected)
        optionsLayout.findViewWithTag<View>(position).setBackgroundResource(R.drawable.option_selected)
        // Padding shrinks the area inside rootLayout, previewing the region where gestures will
        // count.
        rootLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    // select the top position on home screen
    fun topPosition(view: View) {
        // Only the other two position buttons are cleared; none horizontal is enabled again
        // because only fill forbids it.
        position = view.tag as String
        bottomButton.background = null
        fillButton.background = null
        setNoneHorizontalEnabled(true)
        setSizeOptionsEnabled(false)
        computePadding()
    }

    // select the bottom position on home screen
    fun bottomPosition(view: View) {
        position = view.tag as String
        topButton.background = null
        fillButton.background = null
        setNoneHorizontalEnabled(true)
        setSizeOptionsEnabled(false)
        computePadding()
    }

    // select the default position on home screen
    fun fillPosition(view: View) {
        position = view.tag as String
        bottomButton.background = null
        topButton.background = null
        setSizeOptionsEnabled(true)
        setNoneHorizontalEnabled(false)
        // Fill mode does not allow no horizontal inset, so the choice falls back to small, which
        // applySelectionStyles then highlights.
        if (horizontalSize == "noneHorizontal") {
            horizontalSize = "smallHorizontal"
        }
        computePadding()
    }

    // remove gesture of the excess in bottom or top
    fun noneVertical(view: View) {
        // Each vertical handler clears the other three size buttons so that only the chosen one
        // stays highlighted.
        verticalSize = view.tag as String
        smallVerticalButton.background = null
        mediumVerticalButton.background = null
        largeVerticalButton.background = null
        computePadding()
    }

    // set excess of gesture on bottom or top at small size
    fun smallVertical(view: View) {
        verticalSize = view.tag as String
        noneVerticalButton.background = null
        mediumVerticalButton.background = null
        largeVerticalButton.background = null
        computePadding()
    }

    // set the excess of gesture on bottom or top at a medium size
    fun mediumVertical(view: View) {
        verticalSize = view.tag as String
        smallVerticalButton.background = null
        noneVerticalButton.background = null
        largeVerticalButton.background = null
        computePadding()
    }

    // set the excess of gesture on bottom or top at a large size
    fun largeVertical(view: View) {
        verticalSize = view.tag as String
        smallVerticalButton.background = null
        mediumVerticalButton.background = null
        noneVerticalButton.background = null
        computePadding()
    }

    // remove gesture of the excess in left and right
    fun noneHorizontal(view: View) {
        // Each horizontal handler clears the other two size buttons in the same way.
        horizontalSize = view.tag as String
        smallHorizontalButton.background = null
        mediumHorizontalButton.background = null
        computePadding()
    }

    // set excess of gesture on left or right at small size
    fun smallHorizontal(view: View) {
        horizontalSize = view.tag as String
        noneHorizontalButton.background = null
        mediumHorizontalButton.background = null
        computePadding()
    }

    // set excess of gesture on left or right at medium size
    fun mediumHorizontal(view: View) {
        horizontalSize = view.tag as String
        smallHorizontalButton.background = null
        noneHorizontalButton.background = null
        computePadding()
    }

    // toggle gestures on the main home screen only
    fun gestureOnHomeOnly(view: View) {
        // Changes only the switch; the new value is compared and stored in onStop and does not
        // affect padding.
        homeOnlySwitch.isChecked = !homeOnlySwitch.isChecked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)

        hideActionBar()
        setContentView(R.layout.activity_gesture_region)
        rootLayout = findViewById(R.id.gestures_region)
        optionsLayout = findViewById(R.id.gestures_region_options)

        findViewById<View>(R.id.position_title).setBackgroundResource(ThemeHelper.getThemeIcon())
        findViewById<View>(R.id.vertical_size_title).setBackgroundResource(ThemeHelper.getThemeIcon())
        findViewById<View>(R.id.horizontal_size_title).setBackgroundResource(ThemeHelper.getThemeIcon())

        // Defers initViews until rootLayout has a size; the listener removes itself so later
        // layouts, including those caused by setPadding, do not reload the prefs and undo the
        // user's choices.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                initViews()
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onStop() {
        // Writes only when something changed, then calls onResume on LauncherState.host.
        if (hasPendingChanges()) {
            saveSettings()
            LauncherState.host!!.onResume()
        }
        super.onStop()
    }

}
