/*
 * Lets the user tune icon size, title size, title colour, background colour and grid counts for
 * the launcher surface named by the TYPE intent extra (home, folder, dock, viewges or view), and
 * shows the result live in a GridView preview. onCreate measures the screen and hands off to
 * setupType, which picks that surface's preference keys and space adjustments, snapshots the
 * starting values and runs recalcLayout. recalcLayout takes cell sizes and limits from
 * GridCalculator and calls refreshLayout, which aligns the sliders, rebuilds the preview adapter
 * and saves. The adapter records an ItemHolder for each inflated cell in sizeArrayAll, so slider
 * and colour callbacks can resize or recolour those views in place. Values go to
 * LauncherState.prefs as they change, and onDestroy compares them with the snapshot to choose
 * which host call to make.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Display
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.GridCalculator
import g.app.gl.launcher.NumberPickerDialog
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.al.custom.MySwitch
import colorpicker.ColorPickerDialog
import app.upgrade.DrawableLoader

/**
 * Acts as its own ColorChooserListener, so both colour pickers report to onColorSelection, which
 * tells them apart by isbackclrset.
 */
class SizeSettings : AppCompatActivity(), ColorPickerDialog.ColorChooserListener {
    private var bkgColorView1: View? = null
    /**
     * Shared by every cell container. imgParams sets its height to cellSize, and the same instance
     * is assigned to each cell, so all cells get one height. The initial 50 only lasts until
     * imgParams first runs.
     */
    private val cellLayoutParams =
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 50
        )
    /**
     * Height in pixels of one preview cell, taken from the first GridCalculator entry; titles get
     * whatever is left after the icon, cellSize minus preference_imgHeight1.
     */
    private var cellSize = 0
    private var clnno = 0
    private var rowno = 0

    /**
     * Preview items, rebuilt by fillAppList before each new adapter is made, because the adapter
     * is constructed over this list.
     */
    private lateinit var aps: MutableList<AppDetail>

    /**
     * Half of a GridCalculator value, used as both the icon slider's max and its offset, so icon
     * heights run from imgMax to twice imgMax.
     */
    private var imgMax = 0
    /**
     * Holders for each cell view the current adapter has inflated; every new GridAdapter starts an
     * empty list, so resize and recolour calls only reach the current preview.
     */
    private var sizeArrayAll: MutableList<ItemHolder>? = null
    private var txtHeight = 0
    /**
     * Text slider max and offset, chosen in refreshLayout from txtMaxAll when icons are shown or
     * from txtMaxMineAll when they are hidden.
     */
    private var txtMax = 0
    /**
     * Doubled text range used when the icon is hidden, so titles can grow into the icon's space; a
     * halved value of 12 gives 24 here.
     */
    private var txtMaxMineAll = 0
    private var txtMaxAll = 0

    /**
     * Title width from the last GridCalculator result; the gesture branch does not update it, and
     * saveTxtWidth writes nothing for that surface.
     */
    private var txtWidth = 0
    private var oneDp = 0

    /**
     * Reads the shared size fields when each cell is inflated and registers the cell in
     * sizeArrayAll, so later slider moves can resize cells without a new adapter.
     */
    private inner class GridAdapter(context: Context) :
        ArrayAdapter<AppDetail>(context, R.layout.grid_item, aps) {
        private var imgView: ImageView? = null
        private var linearLayout: LinearLayout? = null
        private var textview_title: TextView? = null
        /**
         * Fixed when the adapter is built: the live title size when titles are on, or zero so
         * hidden titles take no space.
         */
        private var txtSize: Int

        init {
            // Replaces the holder list, so holders for the previous adapter's views are dropped.
            sizeArrayAll = null
            sizeArrayAll = ArrayList<ItemHolder>()
            txtSize = if (txtIsEnabled) {
                preference_txtSize
            } else {
                0
            }
        }


        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var cnvtView = convertView

            // Only freshly inflated cells are sized, filled and recorded; a recycled convertView
            // is returned unchanged.
            if (cnvtView == null) {
                val li = layoutInflater
                cnvtView = li.inflate(R.layout.grid_item, null, false)
                imgView = cnvtView!!.findViewById(R.id.imgItem)
                textview_title = cnvtView.findViewById(R.id.txtItem)
                linearLayout = cnvtView.findViewById(R.id.itemlayout)
                // The first cell built after refreshIcons was raised rebuilds the shared imgParam
                // from its own ImageView; later cells receive that same params object.
                if (refreshIcons) imgParams(imgView!!)
                imgView!!.setLayoutParams(imgParam)
                linearLayout!!.setLayoutParams(cellLayoutParams)
                // Any failure reading the item's icon falls back to the add4 drawable.
                try {
                    imgView!!.setImageDrawable(aps.get(position).icon)
                } catch (e: Exception) {
                    imgView!!.setImageResource(R.drawable.add4)
                }

                // Size is in raw pixels, matching the pixel values the sliders produce.
                textview_title!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize.toFloat())
                textview_title!!.setTextColor(preference_textcolor)
                try {
                    textview_title!!.setText(aps.get(position).title)
                } catch (e: Exception) {
                    textview_title!!.setText(R.string.label_add_widget)
                }
                // Keeps the three views so resizeIcons, resizeTexts and applyTextColor can update
                // them later.
                val holder = ItemHolder()
                holder.setImageView(imgView)
                holder.setContainer(linearLayout)
                holder.setTitleView(textview_title)
                sizeArrayAll!!.add(holder)
            }
            return cnvtView
        }

    }

    /**
     * Swatch that shows the current text colour.
     */
    private var colorpic_textcolor: View? = null
    private var infoVal: TextView? = null
    /**
     * Non-null while a grid-size picker is pending; screengrid refuses to open another until the
     * picker's callback clears it.
     */
    private var dialogger: NumberPickerDialog? = null
    /**
     * Taken from one ImageView by imgParams and then assigned to every icon, so all icons share
     * one width and height object.
     */
    private var imgParam: ViewGroup.LayoutParams? = null

    private var seekbar: SeekBar? = null
    private var seekbar1: SeekBar? = null
    private var gridView: GridView? = null
    private var txtSwitch: MySwitch? = null
    private var imgSwitch: MySwitch? = null
    /**
     * Preview area in pixels: the real display size minus the navigation bar height, reduced
     * further per surface in setupType before it goes to GridCalculator.
     */
    private var screenwidth = 0
    private var screenheight = 0

    /**
     * Preference keys for the surface in use, set by setupType. Keys ending in 1 hold the last
     * size used while that part was visible; the others hold the last saved size, which is zero
     * while the part is hidden.
     */
    private var txtSizeKey: String? = null
    private var txtSizeKey1: String? = null
    private var txtHeightKey: String? = null
    private var txtVisible: String? = null
    private var imgVisible: String? = null
    private var imgHeightKey: String? = null
    private var imgHeightKey1: String? = null

    /**
     * Raised before each pass over the cells and cleared by imgParams, so only the first cell of a
     * pass rebuilds imgParam.
     */
    private var refreshIcons = true

    /**
     * preference_imgHeight1 and preference_txtSize are the live icon height and title size in
     * pixels, zero while that part is hidden; the other two hold the live colours.
     */
    private var preference_bkgclr = 0
    private var preference_textcolor = 0
    private var preference_txtSize = 0
    private var preference_imgHeight1 = 0

    /**
     * Tells onColorSelection which picker is open: true for the background picker, false for the
     * text colour picker.
     */
    private var isbackclrset = false
    /**
     * Snapshot taken by storeInitialValues before any edits; onDestroy compares it with the live
     * values.
     */
    private var initialTxtHeight = 0
    private var initialImgHeight = 0
    private var initialTxtSize = 0
    private var initialTxtColor = 0
    private var initialColumnCount = 0
    private var initialRowCount = 0
    private var initialBkgColor = 0
    /**
     * Only set for the dock surface, to 90dp, and passed to computeDockSizes.
     */
    private var dockHeight = 0
    private var type1: String? = null

    /**
     * Converts dp to pixels at the current density and truncates; at density 2.75, 80.dp gives
     * 220.
     */
    private val Int.dp: Int
        get() = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            resources.displayMetrics
        ).toInt()

    private fun setupType() {
        oneDp = 1.dp

        // Each branch picks its surface's keys, removes space the surface lacks, loads its grid
        // counts and colours and paints the swatches. A type matching no branch leaves every key
        // null.
        when (type1) {
            "home" -> {
                txtVisible = "HOMETXTVISIBLE"
                imgVisible = "HOMEIMGVISIBLE"
                txtSizeKey1 = "HOMETXTSIZECURRENT"
                imgHeightKey1 = "HOMEIMGHEIGHTCURRENT"
                imgHeightKey = "HOMEIMGHEIGHT"
                txtSizeKey = "HOMETXTSIZE"
                txtHeightKey = "HOMETXTHEIGHT"
                findViewById<View>(R.id.textviewTop1Own).visibility = View.GONE
                setTitle(R.string.home_screen)
                // leave out dock, status bar and the home screen's extra height
                screenheight =
                    screenheight - ((if (LauncherState.prefs.getBoolean(
                            "DOCK",
                            true
                        )
                    ) LauncherState.prefs.getInt("DOCKHEIGHT", 80.dp) else 0) + statusbarHeight + LauncherState.homeExtraHeight.dp)
                rowno = LauncherState.prefs.getInt("HOMEROWNO", 5)
                clnno = LauncherState.prefs.getInt("HOMECOLUMNNO", 4)
                preference_textcolor = LauncherState.prefs.getInt("HOMETXTCLR", Color.WHITE)
                colorpic_textcolor!!.setBackgroundColor(preference_textcolor)
            }

            "folder" -> {
                txtVisible = "FOLDERTXTVISIBLE"
                imgVisible = "FOLDERIMGVISIBLE"
                txtSizeKey1 = "FOLDERTXTSIZECURRENT"
                imgHeightKey1 = "FOLDERIMGHEIGHTCURRENT"
                imgHeightKey = "FOLDERIMGHEIGHT"
                txtSizeKey = "FOLDERTXTSIZE"
                txtHeightKey = "FOLDERTXTHEIGHT"
                screenwidth = screenwidth - 16.dp
                setTitle(R.string.menu_folder_style)
                preference_bkgclr = LauncherState.prefs.getInt("FOLDERBACKCLR", Color.WHITE)
                gridView!!.setBackgroundColor(preference_bkgclr)
                clnno = LauncherState.prefs.getInt("FOLDERCLNNO", 3)
                preference_textcolor = LauncherState.prefs.getInt("FOLDERTXTCLR", Color.BLACK)
                colorpic_textcolor!!.setBackgroundColor(preference_textcolor)
                bkgColorView1!!.setBackgroundColor(preference_bkgclr)
            }

            "dock" -> {
                txtVisible = "DOCKTXTVISIBLE"
                imgVisible = "DOCKIMGVISIBLE"
                txtSizeKey1 = "DOCKTXTSIZECURRENT"
                imgHeightKey1 = "DOCKIMGHEIGHTCURRENT"
                imgHeightKey = "DOCKIMGHEIGHT"
                txtSizeKey = "DOCKTXTSIZE"
                txtHeightKey = "DOCKTXTHEIGHT"
                setTitle(R.string.dock)
                findViewById<View>(R.id.textviewTop1Own).visibility = View.GONE
                // The dock preview gets 5dp of padding above and below.
                gridView!!.setPadding(0, 5.dp, 0, 5.dp)
                // The default 0xFFFFFF has no alpha bits, so when nothing is stored the dock
                // preview background is fully transparent.
                preference_bkgclr = LauncherState.prefs.getInt("DOCKBKbkclr", 0xFFFFFF)
                gridView!!.setBackgroundColor(preference_bkgclr)
                clnno = LauncherState.prefs.getInt("DOCKITEMSNO", 5)
                preference_textcolor = LauncherState.prefs.getInt("DOCKTXTCLR", Color.WHITE)
                colorpic_textcolor!!.setBackgroundColor(preference_textcolor)
                dockHeight = 90.dp
            }

            "viewges" -> {
                txtVisible = "GESTXTVISIBLE"
                imgVisible = "GESIMGVISIBLE"
                txtSizeKey1 = "GESTXTSIZECURRENT"
                imgHeightKey1 = "GESIMGHEIGHTCURRENT"
                imgHeightKey = "GESIMGHEIGHT"
                txtSizeKey = "GESTXTSIZE"
                txtHeightKey = "GESTXTHEIGHT"
                setTitle(R.string.gestures_home)
                // Default is black at alpha 0x30, 48 of 255.
                preference_bkgclr = LauncherState.prefs.getInt("HOMEGESBACK", 0x30000000)
                gridView!!.setBackgroundColor(preference_bkgclr)
                clnno = LauncherState.prefs.getInt("GESCOLUMNNO", 2)
                preference_textcolor = LauncherState.prefs.getInt("GESTXTCLR", Color.WHITE)
                colorpic_textcolor!!.setBackgroundColor(preference_textcolor)
                bkgColorView1!!.setBackgroundColor(preference_bkgclr)
                cellSize = (screenwidth - 8.dp) / 5
            }

            "view" -> {
                txtVisible = "TXTVISIBLE"
                imgVisible = "IMGVISIBLE"
                txtSizeKey1 = "TXTSIZECURRENT"
                imgHeightKey1 = "IMGHEIGHTCURRENT"
                imgHeightKey = "IMGHEIGHT"
                txtSizeKey = "TXTSIZE"
                txtHeightKey = "TXTHEIGHT"
                // Like home, the drawer loses the status bar and its extra height, and it loses
                // 16dp of width to match the 8dp margins set on the grid below.
                screenheight =
                    screenheight - (statusbarHeight + LauncherState.drawerExtraHeight.dp)
                screenwidth = screenwidth - 16.dp

                findViewById<View>(R.id.textviewTop1Own).visibility = View.GONE
                val p =
                    gridView!!.layoutParams as LinearLayout.LayoutParams
                p.leftMargin = 8.dp
                p.rightMargin = 8.dp
                gridView!!.layoutParams = p
                setTitle(R.string.app_drawer)
                setCardBackground()
                rowno = LauncherState.prefs.getInt("ROWNO", 5)
                clnno = LauncherState.prefs.getInt("COLUMNNO", 4)
                preference_textcolor = LauncherState.prefs.getInt("TXTCLR", Color.BLACK)
                colorpic_textcolor!!.setBackgroundColor(preference_textcolor)
                // BACKALPHAWALL is the 0 to 255 alpha of a black layer behind the preview.
                val backAlpha = LauncherState.prefs.getInt("BACKALPHAWALL", 50)
                val layShadow = findViewById<RelativeLayout>(R.id.layShadow)
                val img = findViewById<ImageView>(R.id.img)
                val back = ColorDrawable(Color.BLACK)
                back.alpha = backAlpha
                layShadow.background = back
                val preference_drawerClr =
                    LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE)
                img.setBackgroundColor(preference_drawerClr)
            }
        }

        // Switch states are restored first because imgIsEnabled and txtIsEnabled read them while
        // clamping and saving. The listeners are attached only after isChecked is set, so
        // restoring does not run the switch handlers.
        imgSwitch!!.isChecked = LauncherState.prefs.getBoolean(imgVisible, true)
        seekbar!!.isEnabled = imgIsEnabled
        txtSwitch!!.isChecked = LauncherState.prefs.getBoolean(txtVisible, true)
        seekbar1!!.isEnabled = txtIsEnabled
        findViewById<View>(R.id.textcolorlay).isEnabled = txtIsEnabled
        imgSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            imgSwitchListener(isChecked)
        }
        txtSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            txtSwitchListener(isChecked)
        }

        // Needs the keys set above, and seeds preference_imgHeight1 and preference_txtSize, which
        // recalcLayout passes to GridCalculator.
        storeInitialValues()
        // Set before the change listeners below are attached, so neither these values nor the
        // progress changes made inside recalcLayout fire them.
        seekbar!!.progress = preference_imgHeight1
        seekbar1!!.progress = preference_txtSize

        recalcLayout()

        // Dragging only resizes the live cells; values are written once per gesture, in
        // onStopTrackingTouch.
        seekbar1!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                saveAll()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Progress is an offset above txtMax. With txtMax 12, progress 5 gives a 17 px
                // title, and the whole slider spans 12 to 24 px.
                preference_txtSize = progress + txtMax
                resizeTexts()
            }
        })


        seekbar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                saveAll()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Same offset scheme as the text slider: with imgMax 40, progress 10 gives a 50 px
                // icon, and the title gets cellSize minus 50.
                preference_imgHeight1 = progress + imgMax
                txtHeight = cellSize - preference_imgHeight1
                resizeIcons()
            }
        })
    }

    /**
     * Stored title size for this surface, 10 if none. After saveAll it mirrors preference_txtSize,
     * including zero while titles are hidden.
     */
    private val txtSize: Int
        private get() = LauncherState.prefs.getInt(
            txtSizeKey,
            10
        )

    /**
     * Last size used while titles were visible, falling back to the saved size; txtSwitchListener
     * restores from it.
     */
    private val txtSizeCurrent: Int
        private get() = LauncherState.prefs.getInt(txtSizeKey1, txtSize)

    private val txtHeightSaved: Int
        private get() = LauncherState.prefs.getInt(txtHeightKey, 20)

    /**
     * Stored navigation bar height, or HomeActivity.getNavHeight() when none is stored.
     */
    private val navbarHeight: Int
        private get() = LauncherState.prefs.getInt("NAVHEIGHT", HomeActivity.getNavHeight())

    private val imgHeight: Int
        private get() = LauncherState.prefs.getInt(
            imgHeightKey,
            50
        )

    /**
     * Last height used while icons were visible, falling back to the saved height;
     * imgSwitchListener restores from it.
     */
    private val imgHeightCurrent: Int
        private get() = LauncherState.prefs.getInt(imgHeightKey1, imgHeight)

    private fun saveImgHeight(value: Int) {
        LauncherState.prefs.edit().putInt(imgHeightKey, value).apply()
    }

    /**
     * Prefers a stored STATUSHEIGHT, with -10 marking none stored. Otherwise it reads the platform
     * status_bar_height dimension; if that resource is absent it estimates 24dp on API 23 and
     * later or 25dp before, rounded up, e.g. 48 px at density 2.0 on API 23.
     */
    private val statusbarHeight: Int
        private get() {
            val storedHeight = LauncherState.prefs.getInt("STATUSHEIGHT", -10)
            if (storedHeight != -10) return storedHeight
            val resources = resources
            var result = 0
            val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            } else {
                val sizeOfBitMmap = 24
                result = Math.ceil(
                    ((if (Build.VERSION.SDK_INT >= 23) sizeOfBitMmap else 25) * resources.displayMetrics.density).toDouble()
                ).toInt()
            }
            return result
        }
    /**
     * getRealSize includes the system bars, which is why onCreate subtracts the navigation bar
     * height afterwards.
     */
    private val screen: Point
        private get() {
            val wm =
                getSystemService(WINDOW_SERVICE) as WindowManager
            val display: Display = wm.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            return size
        }

    /**
     * Runs on every icon slider step. Raising refreshIcons lets the first holder rebuild imgParam
     * with the new height and set cellLayoutParams to cellSize, and the loop hands those shared
     * objects to every cell; any exception is logged, not thrown.
     */
    private fun resizeIcons() {
        refreshIcons = true
        try {
            for (h in sizeArrayAll!!) {
                if (refreshIcons) imgParams(h.getImageView()!!)
                h.getImageView()!!.setLayoutParams(imgParam)
                h.getContainer()!!.setLayoutParams(cellLayoutParams)
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Runs on every text slider step. Uses size zero while titles are off, and reassigns the
     * container params so each cell remeasures for the new text.
     */
    private fun resizeTexts() {
        refreshIcons = true
        val size = if (txtIsEnabled) preference_txtSize else 0
        for (h in sizeArrayAll!!) {
            if (refreshIcons) imgParams(h.getImageView()!!)
            h.getTitleView()!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            h.getContainer()!!.setLayoutParams(cellLayoutParams)
        }
    }

    /**
     * Recolours the live titles in place after a colour pick, without rebuilding the adapter.
     */
    private fun applyTextColor() {
        for (h in sizeArrayAll!!) {
            h.getTitleView()!!.setTextColor(preference_textcolor)
        }
    }

    /**
     * Aligns both sliders with the current limits after recalcLayout or a switch change, then
     * rebuilds the preview and saves. In both sliders progress is size minus offset.
     */
    private fun refreshLayout() {
        txtMax = if (imgIsEnabled) txtMaxAll else txtMaxMineAll
        seekbar!!.max = imgMax
        seekbar1!!.max = txtMax
        if (imgIsEnabled) {
            // Icon heights below imgMax show as progress 0; heights above twice imgMax rely on
            // SeekBar clamping progress to its max.
            var progress = preference_imgHeight1 - imgMax
            if (progress < 0) {
                progress = 0
            }
            if (seekbar!!.progress != progress) seekbar!!.progress = progress
        }
        if (txtIsEnabled) {
            val max = txtMax
            var size = preference_txtSize
            // text size is kept within twice the slider offset
            if (max <= size - max) {
                size = max * 2
            }
            // With max 12 and a stored size of 30, size becomes 24 and progress 12.
            preference_txtSize = size
            val progress = size - max
            if (seekbar1!!.progress != progress) seekbar1!!.progress = progress
        }
        // Items are rebuilt before redraw because the new adapter is constructed over aps.
        fillAppList(clnno)
        redraw()
        saveAll()
    }

    /**
     * Writes the live sizes for this surface, recomputing txtHeight first so it matches the
     * current icon height. The current-size keys are written only while their part is visible, so
     * hiding a part stores zero under the main key but keeps the last visible size for switching
     * back on.
     */
    private fun saveAll() {
        txtHeight = cellSize - preference_imgHeight1
        saveImgHeight(preference_imgHeight1)
        saveTxtHeight(txtHeight)
        saveTxtSize(preference_txtSize)
        saveTxtWidth(txtWidth)
        saveImgHeightCurrent(preference_imgHeight1)
        saveTxtSizeCurrent(preference_txtSize)
    }

    private val imgIsEnabled: Boolean
        private get() = imgSwitch!!.isChecked
    private val txtIsEnabled: Boolean
        private get() = txtSwitch!!.isChecked

    private val txtColor: Int
        private get() = preference_textcolor

    /**
     * True when any size, count or text colour differs from the snapshot. txtSize here is the
     * stored value, not preference_txtSize; they agree once saveAll has run. The background colour
     * is compared separately in bkgColorChanged.
     */
    private fun preferencesCHanged(): Boolean {
        var result = false
        if (initialImgHeight != preference_imgHeight1
            || initialTxtHeight != txtHeight ||
            initialTxtSize != txtSize ||
            initialRowCount != rowno ||
            initialColumnCount != clnno ||
            initialTxtColor != preference_textcolor
        ) result = true
        return result
    }

    private fun bkgColorChanged(): Boolean {
        return initialBkgColor != preference_bkgclr
    }

    /**
     * Must run after the keys are set, because imgHeight, txtSize and txtHeightSaved read through
     * them. It also seeds the live icon height and title size from storage.
     */
    private fun storeInitialValues() {
        initialImgHeight = imgHeight
        initialTxtSize = txtSize
        initialTxtColor = txtColor
        initialBkgColor = preference_bkgclr
        initialColumnCount = clnno
        initialRowCount = rowno
        txtHeight = txtHeightSaved
        initialTxtHeight = txtHeight
        preference_imgHeight1 = initialImgHeight
        preference_txtSize = initialTxtSize
    }

    /**
     * Each branch asks GridCalculator for its surface's sizes and copies the result out by
     * position. preference_imgHeight1 is both passed in and replaced by the returned value. rowno
     * is passed only by home and view.
     */
    private fun recalcLayout() {
        when (type1) {
            "home" -> {
                var array =
                    GridCalculator.computeHomeSizes(
                        screenheight,
                        screenwidth,
                        rowno,
                        clnno,
                        preference_imgHeight1
                    )
                cellSize = array[0]
                imgMax = array[1]
                txtMax = array[2]
                preference_imgHeight1 = array[3]
                txtHeight = array[4]
                txtWidth = array[5]
                infoVal!!.text = String.format(
                    getString(R.string.loadHomeScreen),
                    rowno,
                    clnno
                )
            }

            "folder" -> {
                var array =
                    GridCalculator.computeFolderSizes(
                        screenwidth,
                        clnno,
                        preference_imgHeight1
                    )
                cellSize = array[0]
                imgMax = array[1]
                txtMax = array[2]
                preference_imgHeight1 = array[3]
                txtHeight = array[4]
                txtWidth = array[5]
                infoVal!!.text =
                    String.format(getString(R.string.loadsettings11), clnno)
            }

            "dock" -> {
                var array =
                    GridCalculator.computeDockSizes(
                        screenwidth,
                        clnno,
                        dockHeight,
                        preference_imgHeight1
                    )
                cellSize = array[0]
                imgMax = array[1]
                txtMax = array[2]
                preference_imgHeight1 = array[3]
                txtHeight = array[4]
                txtWidth = array[5]
                infoVal!!.text =
                    String.format(getString(R.string.loadsettings11), clnno)
            }

            "view" -> {
                var array = GridCalculator.computePageSizes(
                    screenheight,
                    screenwidth,
                    rowno,
                    clnno,
                    preference_imgHeight1
                )
                cellSize = array[0]
                imgMax = array[1]
                txtMax = array[2]
                preference_imgHeight1 = array[3]
                txtHeight = array[4]
                txtWidth = array[5]
                infoVal!!.text = String.format(
                    getString(R.string.loadHomeScreen),
                    rowno,
                    clnno
                )
            }

            "viewges" -> {
                var array =
                    GridCalculator.computeGestureSizes(
                        screenwidth,
                        preference_imgHeight1
                    )
                // computeGestureSizes returns the text limit before the icon limit and no width entry, so
                // txtWidth keeps its earlier value.
                cellSize = array[0]
                txtMax = array[1]
                imgMax = array[2]
                preference_imgHeight1 = array[3]
                txtHeight = array[4]
                infoVal!!.text =
                    String.format(getString(R.string.loadsettings11), clnno)
            }
        }
        // Both values are halved so each can serve as slider max and offset, making sizes range
        // from one to two times the halved value. A value of 25 gives txtMax 12, txtMaxAll 12 and
        // txtMaxMineAll 24; odd values lose one to integer division.
        imgMax /= 2
        txtMax /= 2
        txtMaxAll = txtMax
        txtMaxMineAll = txtMax * 2
        refreshLayout()
    }

    /**
     * For a count of one or more, yields exactly count items: usable entries from
     * LauncherState.widgets first, with only icon and title copied, then add-widget placeholders.
     * Count 4 with two usable widgets gives two placeholders.
     */
    private fun fillAppList(count: Int) {
        aps = ArrayList()
        val widgets = LauncherState.widgets!!

        // skip the folder entry
        for (widget in widgets) {
            if (widget.packageName != LauncherState.folderPackage) {
                val appDetail = AppDetail()
                appDetail.icon = widget.icon
                appDetail.title = widget.title
                aps.add(appDetail)
            }
            // Checked after each entry, so the loop stops as soon as count items are held.
            if (aps.size >= count) break
        }

        // fill remaining spaces
        while (aps.size < count) {
            val widget = AppDetail()
            widget.icon = DrawableLoader.getDrawable(this, R.drawable.add_widget)
            widget.title = getString(R.string.label_add_widget)
            aps.add(widget)
        }
    }

    private fun saveInt(value: Int, what: String?) {
        LauncherState.prefs.edit().putInt(what, value).apply()
    }

    private fun saveTxtHeight(value: Int) {
        saveInt(value, txtHeightKey)
    }

    private fun saveTxtSize(value: Int) {
        saveInt(value, txtSizeKey)
    }

    private fun saveTxtSizeCurrent(value: Int) {
        if (txtIsEnabled) {
            saveInt(value, txtSizeKey1)
        }
    }

    /**
     * Each surface has its own width key; the gesture surface writes nothing.
     */
    private fun saveTxtWidth(value: Int) {
        if (type1 != null) {
            when (type1) {
                "viewges" -> {}
                "view" -> LauncherState.prefs.edit().putInt("TXTWIDTH", value).apply()
                "home" -> LauncherState.prefs.edit().putInt("HOMETXTWIDTH", value).apply()
                "dock" -> LauncherState.prefs.edit().putInt("DOCKTXTWIDTH", value).apply()
                "folder" -> LauncherState.prefs.edit().putInt("FOLDERTXTWIDTH", value).apply()
            }
        }
    }

    private fun saveImgHeightCurrent(value: Int) {
        if (imgIsEnabled) {
            LauncherState.prefs.edit().putInt(imgHeightKey1, value).apply()
        }
    }

    /**
     * Takes this view's own LayoutParams object as imgParam, so every icon that later receives
     * imgParam holds the same instance. It also sets the shared cell height, and clearing
     * refreshIcons makes the rest of the pass skip this step.
     */
    private fun imgParams(img: ImageView) {
        imgParam = img.layoutParams
        imgParam!!.height = preference_imgHeight1
        imgParam!!.width = preference_imgHeight1
        cellLayoutParams.height = cellSize
        refreshIcons = false
    }

    /**
     * Saves the visibility flag at once. Turning titles on restores the last visible size; turning
     * them off zeroes it. Forcing the icon switch on fires that switch's own listener, so
     * refreshLayout can run twice.
     */
    private fun txtSwitchListener(isChecked: Boolean) {
        LauncherState.prefs.edit().putBoolean(txtVisible, isChecked).apply()
        seekbar1!!.isEnabled = isChecked
        findViewById<View>(R.id.textcolorlay).isEnabled = isChecked
        if (isChecked) {
            preference_txtSize = txtSizeCurrent
        } else {
            preference_txtSize = 0
            // at least one of icon and title stays visible
            if (!imgIsEnabled) imgSwitch!!.isChecked = true
        }
        refreshLayout()
    }

    /**
     * Mirror of txtSwitchListener for the icon, without the text colour control.
     */
    private fun imgSwitchListener(isChecked: Boolean) {
        LauncherState.prefs.edit().putBoolean(imgVisible, isChecked).apply()
        seekbar!!.isEnabled = isChecked
        if (isChecked) {
            preference_imgHeight1 = imgHeightCurrent
        } else {
            preference_imgHeight1 = 0
            // at least one of icon and title stays visible
            if (!txtIsEnabled) txtSwitch!!.isChecked = true
        }
        refreshLayout()
    }

    /**
     * The first branch runs when a size, count or text colour changed; only when none of those
     * changed is the background colour checked, and then only for folder and viewges.
     */
    override fun onDestroy() {
        val preferencesCHanged = preferencesCHanged()
        if (preferencesCHanged) when (type1) {
            "home" -> {
                // For home, the value passed is whether the row or column count changed.
                var continue1 = false
                if (initialRowCount != rowno || initialColumnCount != clnno) {
                    continue1 = true
                }
                LauncherState.host!!.setSearchEnabled(continue1)
            }

            "folder" -> LauncherState.host!!.saveState()
            "dock" -> LauncherState.host!!.setLocked(true)
            "viewges" -> LauncherState.host!!.setEnabled(true)
            "view" -> LauncherState.host!!.onStart()
        } else if (bkgColorChanged()) when (type1) {
            "folder" -> LauncherState.host!!.saveState()
            "viewges" -> LauncherState.host!!.setEnabled(false)
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        // Shows the wallpaper through a transparent window background.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // type1 selects every per-surface branch below; a missing extra leaves it null.
        type1 = intent.getStringExtra("TYPE")
        setContentView(R.layout.settings_grid)
        findViewById<View>(R.id.window).setBackgroundColor(ThemeHelper.getBackgroundColor())
        val size = screen
        screenwidth = size.x
        // Only the navigation bar is removed here; setupType removes the rest per surface.
        screenheight = size.y - navbarHeight

        colorpic_textcolor = findViewById<View>(R.id.colorpic_textcolor)
        bkgColorView1 = findViewById<View>(R.id.colorpic_bkgColor)
        gridView = findViewById<GridView>(R.id.gvw)
        infoVal = findViewById(R.id.textviewOwn1)
        seekbar = findViewById(R.id.seekbar_icon)
        seekbar1 = findViewById(R.id.seekbar_text)
        imgSwitch = findViewById(R.id.imgSwitch)
        txtSwitch = findViewById(R.id.txtSwitch)
        // setupType uses every view looked up above, so it runs after them.
        setupType()
        ThemeHelper.setupActionBar(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Applies the column count. For the gesture surface the grid width is clnno fifths of the
     * screen width, rounding the fifth down first: 1080 px and two columns give 216 × 2 = 432 px.
     * A new GridAdapter clears sizeArrayAll, so old holders are dropped.
     */
    private fun redraw() {
        refreshIcons = true
        gridView!!.numColumns = clnno
        if (type1 == "viewges") {
            val p = gridView!!.layoutParams as LinearLayout.LayoutParams
            p.width = screenwidth / 5 * clnno
            gridView!!.layoutParams = p
        }
        gridView!!.adapter = GridAdapter(this)
    }

    /**
     * Public with a View parameter, the signature android:onClick handlers use. Opens the picker
     * preset to the current background colour.
     */
    fun changebkclr(v: View) {
        isbackclrset = true
        ColorPickerDialog(this@SizeSettings, preference_bkgclr, this@SizeSettings).show()
    }

    private fun changetxtclr() {
        isbackclrset = false
        ColorPickerDialog(this@SizeSettings, preference_textcolor, this@SizeSettings).show()
    }

    /**
     * Click-handler form of changetxtclr, presetting the picker to the current text colour.
     */
    fun changetxtclr(v: View) {
        changetxtclr()
    }

    /**
     * Background picks are used only for folder and viewges; for any other surface the pick is
     * dropped and nothing changes.
     */
    override fun onColorSelection(
        dialog: ColorPickerDialog,
        selectedColor: Int
    ) {
        var selectedColor = selectedColor
        if (isbackclrset) {
            when (type1) {
                "folder" -> {
                    // Folder backgrounds keep at least alpha 100 of 255: a pick with alpha 32 is
                    // stored with alpha 100 and its colour channels unchanged.
                    if (Color.alpha(selectedColor) < 100) selectedColor =
                        Color.argb(100, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor))
                    LauncherState.prefs.edit().putInt("FOLDERBACKCLR", selectedColor).apply()
                }

                "viewges" -> {
                    LauncherState.prefs.edit().putInt("HOMEGESBACK", selectedColor).apply()
                }

                else -> return
            }
            gridView!!.setBackgroundColor(selectedColor)
            bkgColorView1!!.setBackgroundColor(selectedColor)
            preference_bkgclr = selectedColor
        } else {
            // Text colour is saved under the surface's own key, then applied to the swatch and to
            // every live title.
            if (type1 != null) {
                when (type1) {
                    "home" -> LauncherState.prefs.edit().putInt("HOMETXTCLR", selectedColor).apply()
                    "folder" -> LauncherState.prefs.edit().putInt("FOLDERTXTCLR", selectedColor).apply()
                    "viewges" -> LauncherState.prefs.edit().putInt("GESTXTCLR", selectedColor).apply()
                    "dock" -> LauncherState.prefs.edit().putInt("DOCKTXTCLR", selectedColor).apply()
                    "view" -> LauncherState.prefs.edit().putInt("TXTCLR", selectedColor).apply()
                }
            }
            colorpic_textcolor!!.setBackgroundColor(selectedColor)
            preference_textcolor = selectedColor
            applyTextColor()
        }
    }

    /**
     * Clears any grid background; when CARDBKGRND is on, it tints the card drawable with the
     * stored colour using SRC_ATOP and gives it that colour's alpha. An alpha of 5 or less leaves
     * the grid with no background.
     */
    private fun setCardBackground() {
        gridView!!.setBackground(null)
        val back = LauncherState.prefs.getBoolean("CARDBKGRND", false)
        if (back) {
            val alpha =
                Color.alpha(LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE))
            if (alpha <= 5) return
            val drawable : Drawable? = DrawableLoader.getDrawable(this, R.drawable.card)
            drawable!!.setAlpha(Color.alpha(LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE)))
            drawable.setColorFilter(LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE), PorterDuff.Mode.SRC_ATOP)
            gridView!!.setBackground(drawable)
        }
    }

    /**
     * Holds one preview cell's container, icon and title views, filled in getView.
     */
    private class ItemHolder {
        private var container: LinearLayout? = null
        private var imgView: ImageView? = null
        private var textView: TextView? = null
        fun getContainer(): LinearLayout? {
            return container
        }

        fun getImageView(): ImageView? {
            return imgView
        }

        fun getTitleView(): TextView? {
            return textView
        }

        fun setContainer(container: LinearLayout?) {
            this.container = container
        }

        fun setImageView(imgView: ImageView?) {
            this.imgView = imgView
        }

        fun setTitleView(titleView: TextView?) {
            textView = titleView
        }
    }

    /**
     * Does nothing while a picker is pending. The current rows and columns are captured now as the
     * picker's starting values.
     */
    fun screengrid(v: View) {
        if (dialogger != null) {
            return
        }
        val type = type1!!
        val rows = rowno
        val columns = clnno
        val listener = object : NumberPickerDialog.OnSelectedListener {
            override fun onSelected(
                oldColumns: Int,
                oldRows: Int,
                newColumns: Int,
                newRows: Int,
                type: String
            ) {
                // Cleared on any selection, so a new picker can be opened.
                dialogger = null
                // Nothing is saved or recalculated when the size is unchanged. Rows are stored
                // only for view and home, the two surfaces that load a row count.
                if (oldRows != newRows || oldColumns != newColumns) {
                    clnno = newColumns
                    rowno = newRows
                    val prefsed = LauncherState.prefs.edit()
                    if (type == "view") prefsed.putInt("ROWNO", rowno) else if (type == "home") prefsed.putInt(
                        "HOMEROWNO",
                        rowno
                    )
                    when (type) {
                        "viewges" -> prefsed.putInt("GESCOLUMNNO", clnno)
                        "view" -> prefsed.putInt("COLUMNNO", clnno)
                        "home" -> prefsed.putInt("HOMECOLUMNNO", clnno)
                        "dock" -> prefsed.putInt("DOCKITEMSNO", clnno)
                        "folder" -> prefsed.putInt("FOLDERCLNNO", clnno)
                    }
                    prefsed.apply()
                    // Recomputes the limits for the new counts; refreshLayout then rebuilds the
                    // preview and saves.
                    recalcLayout()
                }
            }
        }
        dialogger = NumberPickerDialog(this, type, rows, columns, listener)
    }
}
