/*
 * Lets the user choose an installed icon pack, turn dynamic icons on or off, and pick an icon
 * quality level, saving each choice to LauncherState.prefs. On creation, setupViews shows the
 * saved values and builds a one-row preview grid of app icons sized from prefs. It then queries
 * PackageManager for activities that match the theme markers and builds a pack list sorted by
 * label, with the built-in default first. Choosing a pack or a quality shows a progress view and
 * writes prefs on a worker thread. Back on the UI thread, PackRefresher refills the preview and
 * hides the progress view.
 */
package g.app.gl.al.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.upgrade.DrawableLoader
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.al.custom.MySwitch

class IconPack : AppCompatActivity() {
    /**
     * Marker strings that queryThemeActivities uses both as actions and as categories of
     * ACTION_MAIN.
     */
    private val themeIntentActions = arrayOf("com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME", "com.gau.go.launcherex.theme", "org.adw.launcher.THEMES", "org.adw.launcher.icons.ACTION_PICK_ICON")
    private var progressView: View? = null
    private var iconsFactorView: TextView? = null
    private var dynamicSwitch: MySwitch? = null
    private var packLabelView: TextView? = null
    /**
     * Preview entries rebuilt by fillShownIcons; the list always has exactly one entry per grid
     * column.
     */
    private var shownIcons: MutableList<AppDetail>? = null
    /**
     * Stays true until the first inflated icon view builds the shared layout params in
     * applyImageSize; setupGrid sets it back to true before a new adapter is made.
     */
    private var needsResize = true
    /**
     * Each ImageView inflated by the current adapter, in inflation order; refreshIconViews reads
     * it by the same index as shownIcons.
     */
    private var imageViews: MutableList<ImageView>? = null
    /**
     * Index into packs of the current pack; 0 is the built-in default entry that loadPacks
     * inserts.
     */
    private var selectedIndex: Int = 0
    private val packs: java.util.ArrayList<AppDetail> = java.util.ArrayList<AppDetail>()
    private val refresher = PackRefresher()
    /**
     * imageParams is the first inflated icon's own LayoutParams object, resized and then assigned
     * to every later icon, so all cells share one params instance.
     */
    private var imageParams: ViewGroup.LayoutParams? = null
    private var containerParams: FrameLayout.LayoutParams? = null

    /**
     * Must run on the UI thread because it touches views; both save paths reach it through
     * runOnUiThread.
     */
    private inner class PackRefresher {
        fun refreshAndHide() {
            refreshIconViews()
            progressView!!.visibility = View.GONE
        }
    }

    /**
     * Starts a fresh imageViews list so that it holds only the views this adapter inflates.
     */
    private inner class IconAdapter(context: Context): ArrayAdapter<AppDetail>(context, R.layout.iconpack_item, shownIcons!!) {
        private var rowLayout: LinearLayout? = null
        private var iconView: ImageView? = null
        private var labelView: TextView? = null
        private var textSize: Int = 0
        private var textColor = 0

        init {
            imageViews = null
            imageViews = ArrayList()
            textSize = LauncherState.prefs.getInt("TXTSIZE", 10)
            textColor = LauncherState.prefs.getInt("TXTCLR", Color.BLACK)
        }

        override fun getView(position: Int, contentView: View?, parent: ViewGroup): View? {
            var contentView: View? = contentView
            // Only newly inflated views are set up and recorded; a recycled contentView is
            // returned unchanged.
            if(contentView == null) {
                contentView = layoutInflater.inflate(R.layout.iconpack_item, null, false)
                iconView = contentView!!.findViewById<View>(R.id.iconPackIcon) as ImageView
                labelView = contentView.findViewById<View>(R.id.iconPackLabel) as TextView
                rowLayout = contentView.findViewById<LinearLayout>(R.id.iconPackItemLayout)
                // Only the first new view computes the sizes; later views reuse imageParams and
                // containerParams.
                if(needsResize) applyImageSize(iconView!!)
                iconView!!.layoutParams = imageParams
                labelView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                labelView!!.setTextColor(textColor)
                rowLayout!!.layoutParams = containerParams
                // If reading the entry's icon throws, the generic apps icon is shown instead.
                try {
                    iconView!!.setImageDrawable(shownIcons!![position].icon)
                } catch (e: Exception) {
                    iconView!!.setImageResource(R.drawable.ic_apps)
                }
                try {
                    labelView!!.text = shownIcons!![position].label
                } catch (e: Exception) {
                    labelView!!.setText(R.string.folder_icon_label)
                }

                // Recorded so that refreshIconViews can swap drawables later without rebuilding
                // the grid.
                imageViews!!.add(iconView!!)
            }
            return contentView
        }
    }
    
    private fun setupViews() {
        dynamicSwitch = findViewById<MySwitch>(R.id.dynamicSwitch)
        dynamicSwitch!!.setOnCheckedChangeListener { buttonView, isChecked -> onSwitchChanged(buttonView, isChecked) }
        packLabelView = findViewById<TextView>(R.id.iconPackSelectedLabel)
        iconsFactorView = findViewById<TextView>(R.id.iconPackQuality)
        progressView = findViewById<View>(R.id.iconsProgress)
        findViewById<View>(R.id.iconPackProgressScrim).setBackgroundResource(R.drawable.progress_dialog_back)
        dynamicSwitch!!.isChecked = LauncherState.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
        packLabelView!!.text = LauncherState.prefs.getString("ICONPACKPACKAGELABEL", getString(R.string.default_))
        // The stored factor, default 1, is used directly as an index into qualityStrings.
        iconsFactorView!!.text = resources.getStringArray(R.array.qualityStrings)[LauncherState.prefs.getInt("ICONPACKICONFACTOR", 1)]
        setupGrid()
        loadPacks()
    }

    /**
     * Turns each matching theme activity into an AppDetail, sorts by label, puts the default entry
     * at the front, and then finds the saved pack's index.
     */
    private fun loadPacks() {
        val pm = packageManager
        val packs = queryThemeActivities(pm)
        val it = packs.keys.iterator()
        while(it.hasNext()) {
            val item = packs[it.next()]
            val pack = AppDetail()
            pack.packageName = item!!.activityInfo.packageName
            pack.className = item.activityInfo.name
            pack.label = item.activityInfo.loadLabel(pm!!).toString()
            try {
                pack.icon = pm.getDrawable(pack.packageName!!, item.activityInfo.iconResource, null)
            } catch (e: Exception) {
            }

            // Falls back to the activity's own icon when the resource lookup threw or returned
            // null.
            if(pack.icon == null) pack.icon = item.activityInfo.loadIcon(pm)
            this.packs.add(pack)
        }
        this.packs.sortWith(Comparator { packA, packB -> comparePacks(packA, packB) })
        val pack = AppDetail()
        pack.packageName = packageName
        pack.className = HomeActivity::class.java!!.getCanonicalName()
        pack.label = getString(R.string.default_)
        pack.icon = DrawableLoader.load(this, R.mipmap.default_circle)
        // Inserted after sorting so the default entry stays at index 0. Its package is this app's
        // package, which is also the fallback for ICONPACKPACKAGE.
        this.packs.add(0, pack)
        val selectedPackPackage = LauncherState.prefs.getString("ICONPACKPACKAGE", packageName)
        // If no package matches the saved one, selectedIndex keeps its previous value, which is 0
        // on first load.
        var i = 0
        while(i < this.packs.size) {
            if(selectedPackPackage == this.packs.get(i).packageName) {
                selectedIndex = i
                break
            }
            i++
        }
    }

    private fun comparePacks(packA: AppDetail, packB: AppDetail): Int {
        // Case-insensitive comparison; both labels must be non-null or the !! throws.
        return packA.label!!.compareTo(packB.label!!, true)
    }

    /**
     * Runs two queries per marker and returns the matches as a map from package name to
     * ResolveInfo.
     */
    private fun queryThemeActivities(pm: PackageManager?): HashMap<String, ResolveInfo> {
        val packs = HashMap<String, ResolveInfo>()
        for(action in themeIntentActions) {
            // A pack declares each marker as a category of the main action or as an action itself.
            for(intent in arrayOf(Intent(Intent.ACTION_MAIN).addCategory(action), Intent(action)))
                for(activity in pm!!.queryIntentActivities(intent, PackageManager.GET_META_DATA))
                    // Keyed by package name, so a pack that matches several markers is listed
                    // once, with the entry from the last matching query.
                    packs[activity.activityInfo.packageName] = activity
        }
        return packs
    }

    /**
     * Also runs when toggleForceDynamic flips the switch in code, so the tap and the switch both
     * save through here.
     */
    private fun onSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        LauncherState.prefs.edit().putBoolean("SHOULDSHOWDYNAMICICON", isChecked).apply()
    }

    private fun setupGrid() {
        val grid = findViewById<GridView>(R.id.iconPackGrid)
        needsResize = true
        // The column count sets both the grid width and the number of preview icons, so the
        // preview is a single full row.
        grid.numColumns = LauncherState.prefs.getInt("COLUMNNO", 4)
        fillShownIcons(LauncherState.prefs.getInt("COLUMNNO", 4))
        grid.adapter = IconAdapter(this)
    }

    /**
     * Takes widget entries in order, skips any from the folder package, and stops at count; then
     * pads with default circles. Example: count 4 with two non-folder entries gives those two plus
     * two placeholders.
     */
    private fun fillShownIcons(count: Int) {
        shownIcons = null
        shownIcons = ArrayList<AppDetail>()
        for(widget in LauncherState.widgets!!) {
            if(widget.packageName != LauncherState.folderPackage) {
                val app = AppDetail()
                app.icon = widget.icon
                app.label = widget.label
                shownIcons!!.add(app)
            }
            // Checked after each entry, so the list never grows past count.
            if(shownIcons!!.size >= count) break
        }
        while(shownIcons!!.size < count) {
            val app = AppDetail()
            app.icon = DrawableLoader.load(this, R.drawable.white_default_circle)
            app.label = getString(R.string.folder_icon_label)
            shownIcons!!.add(app)
        }
    }

    /**
     * Reloads the preview data and pushes each icon into the recorded ImageView at the same index;
     * imageViews must already hold at least as many views as shownIcons.
     */
    private fun refreshIconViews() {
        fillShownIcons(LauncherState.prefs.getInt("COLUMNNO", 4))
        var i = 0
        for(pack in shownIcons!!) {
            (imageViews as java.util.List<ImageView>?)!!.get(i).setImageDrawable(pack.icon)
            i++
        }
    }

    /**
     * Icons become squares with side IMGHEIGHT, and each cell is IMGHEIGHT plus TXTHEIGHT tall.
     * With the defaults that is 50 + 20 = 70 px.
     */
    private fun applyImageSize(imageView: ImageView) {
        imageParams = imageView.layoutParams
        // The height of 50 is only a starting value and is overwritten a few lines below.
        containerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50)
        imageParams!!.height = LauncherState.prefs.getInt("IMGHEIGHT", 50)
        imageParams!!.width = LauncherState.prefs.getInt("IMGHEIGHT", 50)
        containerParams!!.height = LauncherState.prefs.getInt("IMGHEIGHT", 50) + LauncherState.prefs.getInt("TXTHEIGHT", 20)
        needsResize = false
    }

    // Click handler that deliberately does nothing.
    fun Nothing(view: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate to take effect on this activity.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        // The transparent window background combined with FLAG_SHOW_WALLPAPER lets the wallpaper
        // show behind the dialog layout.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_dialog)
        findViewById<View>(R.id.root).setBackgroundColor(ThemeHelper.getBackgroundColor())
        ThemeHelper.setupActionBar(this)
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The action bar's Up button closes the activity; all other items go to the default
            // handling.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun showDecode(view: View) {
        val values = resources.getStringArray(R.array.qualityStrings)
        // The current factor is passed both as the dialog's checked item and to the listener,
        // which ignores a re-selection of that same value.
        val preference = LauncherState.prefs.getInt("ICONPACKICONFACTOR", 1)
        val listener = FactorSelectListener(preference, this, values)
        val imageResources = intArrayOf(R.drawable.ic_battery_charging, R.drawable.ic_battery_alert, R.drawable.ic_battery_alert)
        ListDialog(this, listener, getString(R.string.options_quality), true, preference, values, imageResources, "icon_clarity").show()
    }

    fun showSelector(v: View) {
        val listener = object: ListDialog.ChoiceListener {
            override fun onCancel(dialog: ListDialog) {}

            override fun onItemSelected(dialog: ListDialog, newIndex: Int, whichone: String) {
                // Choosing the already selected pack does nothing, so no save or refresh runs.
                if(selectedIndex == newIndex) return
                selectedIndex = newIndex
                progressView!!.visibility = View.VISIBLE
                packLabelView!!.text = packs[newIndex].label
                // The prefs write runs on a separate thread. The label and progress view have
                // already been updated on the UI thread.
                Thread({ savePack(newIndex) }).start()
            }

            private fun savePack(index: Int) {
                val edit = LauncherState.prefs.edit()
                // ICONPACK is true only when the chosen pack is not this app's own default entry.
                edit.putString("ICONPACKPACKAGELABEL", packs[index].label).putString("ICONPACKPACKAGE", packs[index].packageName).putBoolean("ICONPACK", packs[index].packageName != packageName).apply()
                runOnUiThread({ hideProgress() })
            }

            private fun hideProgress() {
                refresher.refreshAndHide()
            }
        }
        ListDialog(this, listener, packs, selectedIndex, "ICONPACKPACKAGELABEL").show()
    }

    fun toggleForceDynamic(view: View) {
        // Inverts the stored value rather than the switch state. The switch listener then saves
        // the new value.
        dynamicSwitch!!.isChecked = !LauncherState.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
    }

    /**
     * Holds the factor that was current when the dialog opened, plus the activity whose views and
     * refresher it updates.
     */
    private class FactorSelectListener(private val currFactor: Int, private val pack: IconPack, private val valueArray: Array<String>): ListDialog.ChoiceListener {
        override fun onCancel(dialog: ListDialog) {}

        override fun onItemSelected(dialog: ListDialog, which: Int, whichone: String) {
            // Choosing the current factor does nothing.
            if(currFactor == which) return
            pack.progressView!!.visibility = View.VISIBLE
            pack.iconsFactorView!!.text = valueArray[which]
            // Follows the same pattern as a pack change: update the label now, save on a worker
            // thread, then refresh on the UI thread.
            Thread({ saveIconFactor(which, pack) }).start()
        }

        private fun saveIconFactor(factor: Int, pack: IconPack) {
            LauncherState.prefs.edit().putInt("ICONPACKICONFACTOR", factor).apply()
            pack.runOnUiThread({ hideProgress(pack) })
        }

        private fun hideProgress(pack: IconPack) {
            pack.refresher.refreshAndHide()
        }
    }
}
