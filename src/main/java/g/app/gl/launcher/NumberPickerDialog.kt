/*
 * Builds and immediately shows a themed dialog in which one or two number pickers choose a pair of
 * counts, with a grid below that previews the resulting layout for the given type. The constructor
 * inflates the view, sets picker ranges and start values, and builds the first preview. It then
 * shows the dialog and attaches change listeners that rebuild the grid on every pick. The picker
 * values, the row and cell sizes and the pending-params flag are shared between setupGrid and the
 * adapter that inflates the cells. The listener hears the start and final values only when the
 * dialog is cancelled.
 */
package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker

class NumberPickerDialog (
    private val context: Context,
    private val type: String,
    initialValue2: Int,
    initialValue1: Int,
    private val listener: OnSelectedListener
) {

    /**
     * The start values are kept apart from the live ones so the listener can compare them. The
     * constructor takes the second value before the first.
     */
    private val startFirstValue: Int = initialValue1
    private val startSecondValue: Int = initialValue2
    private var firstValue: Int = initialValue1
    private var secondValue: Int = initialValue2

    /**
     * These are pixel sizes at the current screen density. largeSize is the total span that
     * "folder" and "dock" divide among their cells.
     */
    private val smallSize: Int = dpToPx(80)
    private val largeSize: Int = dpToPx(180)

    private val horizontalPicker: HorizontalNumberPicker
    private val numberPicker: NumberPicker
    private val grid: GridView
    private val container: LinearLayout
    private val dialog: AlertDialog

    /**
     * Both sizes are in pixels. cellSize may also hold MATCH_PARENT, which setupGrid sets at the
     * start of each rebuild.
     */
    private var rowHeight: Int = 0
    private var cellSize: Int = 0
    private var paramsPending: Boolean = false
    private var gridParams: LinearLayout.LayoutParams? = null

    init {
        val prefs = LauncherState.prefs
        val themeId = prefs.getInt("THEME", 0)
        val dialogTheme = if (themeId == 0) {
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        } else {
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        }

        val builder = AlertDialog.Builder(context, dialogTheme)
        val view: View = LayoutInflater.from(context).inflate(R.layout.number_picker_layout, null, false)

        horizontalPicker = view.findViewById(R.id.hpicker)
        numberPicker = view.findViewById(R.id.picker)
        grid = view.findViewById(R.id.drawpreview)
        container = view.findViewById(R.id.picker_container)
        builder.setView(view)

        val cancelBtn = view.findViewById<Button>(R.id.btn_c)
        val btnColor = if (prefs.getInt("THEME", 0) == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        cancelBtn.setTextColor(btnColor)
        cancelBtn.setOnClickListener { dialog.cancel() }

        // These types get fixed row heights. For "dock" it is 180dp / 8, so 22.5dp before
        // truncation, and adjustLayouts also uses it as the grid's height.
        if (type == "viewges") {
            rowHeight = dpToPx(177) / 4
        } else if (type == "dock") {
            rowHeight = largeSize / 8
        }

        // Pickers are configured and the first preview is built before the listeners below exist,
        // so setting the start values triggers no rebuild.
        initPickers()
        setupGrid()

        dialog = builder.create().apply {
            // Any cancel, including the cancel button, reads the pickers again rather than the
            // cached fields. It then reports the start values, the final values and the type.
            setOnCancelListener {
                secondValue = numberPicker.value
                firstValue = horizontalPicker.value
                listener.onSelected(startFirstValue, startSecondValue, firstValue, secondValue, type)
            }
            show()
        }

        // Registered after show; each pick stores the value and rebuilds the whole grid and its
        // adapter.
        numberPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangedListener {
            override fun onValueChanged(picker: NumberPicker, oldValue: Int, newValue: Int) {
                secondValue = newValue
                setupGrid()
            }
        })

        horizontalPicker.setOnValueChangedListener(object : HorizontalNumberPicker.OnValueChangedListener {
            override fun onValueChanged(picker: HorizontalNumberPicker, oldValue: Int, newValue: Int) {
                firstValue = newValue
                setupGrid()
            }
        })
    }

    private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * The casts require the container to sit in a LinearLayout and the horizontal picker in a
     * RelativeLayout, or they throw ClassCastException. The params are reassigned so the view
     * requests a new layout.
     */
    private fun adjustLayouts() {
        if (type == "viewges" || type == "folder" || type == "dock") {
            (container.layoutParams as LinearLayout.LayoutParams).apply {
                width = LinearLayout.LayoutParams.MATCH_PARENT
            }.also { container.layoutParams = it }

            (horizontalPicker.layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }.also { horizontalPicker.layoutParams = it }
        }

        // For "dock" the grid is one row tall, since it holds a single row of firstValue cells.
        if (type == "dock") {
            (grid.layoutParams as LinearLayout.LayoutParams).apply {
                height = rowHeight
            }.also { grid.layoutParams = it }
        }
    }

    /**
     * cellSize MATCH_PARENT makes "home", "view" and "folder" cells fill their column. The
     * pending flag makes the next inflated cell rebuild the shared LayoutParams from the new
     * sizes.
     */
    private fun setupGrid() {
        paramsPending = true
        cellSize = LinearLayout.LayoutParams.MATCH_PARENT
        val itemCount: Int

        // Each branch sets itemCount and the cell width and height the adapter will read. For
        // example, "home" with secondValue 5 gives a row height of 175dp / 5 = 35dp in pixels,
        // capped at smallSize, across a 160dp-wide grid.
        when (type) {
            "home", "view" -> {
                itemCount = firstValue * secondValue
                val calculatedHeight = dpToPx(180 - secondValue) / secondValue
                rowHeight = if (calculatedHeight > smallSize) smallSize else calculatedHeight
                (grid.layoutParams as LinearLayout.LayoutParams).apply {
                    width = dpToPx(160)
                }.also { grid.layoutParams = it }
            }
            "viewges" -> {
                // One square cell per column: cellSize = rowHeight = 177dp / 4, so three columns
                // make a grid about 132dp wide.
                itemCount = firstValue
                cellSize = rowHeight
                (grid.layoutParams as LinearLayout.LayoutParams).apply {
                    width = cellSize * firstValue
                }.also { grid.layoutParams = it }
            }
            "folder" -> {
                // Cells keep full column width while the 180dp height is split; for example, 4
                // gives 45dp per row.
                itemCount = firstValue
                rowHeight = largeSize / itemCount
            }
            "dock" -> {
                // Here the width is split instead: 4 cells give 45dp-wide cells, each 180dp / 8
                // tall.
                itemCount = firstValue
                cellSize = largeSize / itemCount
            }
            else -> {
                itemCount = firstValue * secondValue
                // Square cells sized from rowHeight, with the grid width set to fit firstValue of
                // them.
                cellSize = rowHeight
                (grid.layoutParams as LinearLayout.LayoutParams).apply {
                    width = cellSize * firstValue
                }.also { grid.layoutParams = it }
            }
        }

        // The strings "0" to itemCount-1 only set the adapter's count; the cell views don't
        // display them.
        val items = ArrayList<String>().apply {
            for (i in 0 until itemCount) {
                add(i.toString())
            }
        }

        val adapter = ValueAdapter(items, context)
        // The column count follows firstValue, so for "home" and "view" the itemCount cells form
        // secondValue rows.
        grid.numColumns = firstValue
        grid.adapter = adapter
    }

    private fun initPickers() {
        configurePickers()
    }

    private fun configurePickers() {
        // Ranges per type: "home" and "view" use both pickers at 3..10. "viewges" (1..5), "dock"
        // (1..8) and any other type (3..10) use only the horizontal picker.
        when (type) {
            "home", "view" -> {
                horizontalPicker.minValue = 3
                horizontalPicker.maxValue = 10
                horizontalPicker.wrapSelectorWheel = false
                numberPicker.minValue = 3
                numberPicker.maxValue = 10
                numberPicker.wrapSelectorWheel = false
                numberPicker.value = secondValue
                horizontalPicker.value = firstValue
                adjustLayouts()
            }
            "viewges" -> {
                numberPicker.visibility = View.GONE
                horizontalPicker.minValue = 1
                horizontalPicker.maxValue = 5
                horizontalPicker.wrapSelectorWheel = false
                horizontalPicker.value = firstValue
                adjustLayouts()
            }
            "dock" -> {
                numberPicker.visibility = View.GONE
                horizontalPicker.minValue = 1
                horizontalPicker.maxValue = 8
                horizontalPicker.wrapSelectorWheel = false
                horizontalPicker.value = firstValue
                adjustLayouts()
            }
            else -> {
                numberPicker.visibility = View.GONE
                horizontalPicker.minValue = 3
                horizontalPicker.maxValue = 10
                horizontalPicker.wrapSelectorWheel = false
                horizontalPicker.value = firstValue
                adjustLayouts()
            }
        }
    }

    /**
     * Cells are empty preview boxes sized from the dialog's cellSize and rowHeight.
     */
    private inner class ValueAdapter(dataItems: ArrayList<String>, context: Context) : ArrayAdapter<String>(context, R.layout.picker_previewl, dataItems) {

        /**
         * Every position has its own view type, with as many types as items. So the grid only
         * hands back a recycled view for the position it came from.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val newView = inflater.inflate(R.layout.picker_previewl, null, false)
                val cellContainer = newView.findViewById<LinearLayout>(R.id.previewView_container)

                // The first cell inflated after a rebuild creates the params. Every later cell
                // shares that one instance until the next rebuild.
                if (paramsPending) {
                    gridParams = LinearLayout.LayoutParams(cellSize, rowHeight)
                    paramsPending = false
                }

                // A reused convertView is returned as it is, without new params.
                cellContainer.layoutParams = gridParams
                newView
            }

            return view
        }

        override fun getViewTypeCount(): Int {
            return count
        }
    }

    /**
     * Receives the start pair, the chosen pair and the type, in that order. It is called only from
     * the cancel handler.
     */
    interface OnSelectedListener {
        fun onSelected(initialFirst: Int, initialSecond: Int, first: Int, second: Int, type: String)
    }
}
