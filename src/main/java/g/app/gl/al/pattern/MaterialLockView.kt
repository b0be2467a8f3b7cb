/*
 * Tracks one touch gesture across a 3x3 grid. A down event clears and starts a pattern, each move
 * adds the cell whose dot the finger is near, and lifting reports the finished pattern. Listener
 * callbacks get a copy of the cell list together with its digit string. onDraw reads the shared
 * pattern, display mode and last touch point to paint the dots, the lines joining them and a
 * trailing line to the finger.
 */
package g.app.gl.al.pattern

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * The 3x3 pattern grid of the lock views. A pattern is drawn through the dots, and reported as
 * the numbers of the cells it passed (1 to 9, row by row), e.g. "1235". In stealth mode the path
 * is not drawn.
 */
class MaterialLockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Wrong only turns the selected dots and the path red in onDraw; clearPattern puts the mode
     * back to Correct.
     */
    enum class DisplayMode { Correct, Wrong }

    class Cell(val row: Int, val column: Int) {
        /**
         * Row 1, column 2 gives 1 * 3 + 2 + 1 = 6.
         */
        val number: Int get() = row * 3 + column + 1
    }

    open class PatternListener {
        open fun onPatternStart() {}
        open fun onPatternCleared() {}
        open fun onPatternChanged(pattern: List<*>, simplePattern: String) {}
        open fun onPatternComplete(pattern: List<*>, simplePattern: String) {}
    }

    /**
     * Cells in the order they were entered; addCellAt keeps each number at most once.
     */
    private val pattern = ArrayList<Cell>()
    private var listener: PatternListener? = null
    private var stealthMode = false
    private var tactileFeedback = true
    private var displayMode = DisplayMode.Correct
    private var circleColor = Color.GRAY
    /**
     * A negative touchX means no finger is down, and onDraw then skips the trailing line; touchY
     * is only read while touchX is set.
     */
    private var touchX = -1f
    private var touchY = -1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setInStealthMode(stealth: Boolean) {
        stealthMode = stealth
        invalidate()
    }

    fun setTactileFeedbackEnabled(enabled: Boolean) {
        tactileFeedback = enabled
    }

    fun setOnPatternListener(listener: PatternListener) {
        this.listener = listener
    }

    fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
        invalidate()
    }

    fun setCircleclr(color: Int) {
        circleColor = color
        invalidate()
    }

    /**
     * Also runs at the start of each down event, so every gesture begins empty and in Correct
     * mode, and onPatternCleared fires before onPatternStart.
     */
    fun clearPattern() {
        pattern.clear()
        displayMode = DisplayMode.Correct
        touchX = -1f
        invalidate()
        listener?.onPatternCleared()
    }

    private fun simplePattern(): String = pattern.joinToString("") { it.number.toString() }

    /** The cell whose dot is within a third of a cell's size of (x, y), if any. */
    private fun cellAt(x: Float, y: Float): Cell? {
        val w = width / 3f
        val h = height / 3f
        // The bounds check keeps row and column in 0..2. In a 300x300 view each cell is 100 wide
        // and the hit radius is 33.3; a touch at (160, 40) is 10 right of and 10 above the dot at
        // (150, 50), so 200 <= 1111 and it hits cell 2.
        if (x < 0 || y < 0 || x >= width || y >= height) return null
        val column = (x / w).toInt()
        val row = (y / h).toInt()
        val dx = x - (column + 0.5f) * w
        val dy = y - (row + 0.5f) * h
        val radius = minOf(w, h) / 3f
        return if (dx * dx + dy * dy <= radius * radius) Cell(row, column) else null
    }

    private fun addCellAt(x: Float, y: Float) {
        touchX = x
        touchY = y
        val cell = cellAt(x, y)
        // Passing back over a dot already in the pattern neither adds it nor calls
        // onPatternChanged, though the touch point still moves for the trailing line.
        if (cell != null && pattern.none { it.number == cell.number }) {
            pattern.add(cell)
            if (tactileFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // The listener gets a copy, so the list it keeps is not changed when this view clears
            // or extends its own.
            listener?.onPatternChanged(ArrayList(pattern), simplePattern())
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearPattern()
                listener?.onPatternStart()
                addCellAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> addCellAt(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                touchX = -1f
                invalidate()
                // A gesture that touched no dot reports nothing.
                if (pattern.isNotEmpty()) listener?.onPatternComplete(ArrayList(pattern), simplePattern())
            }
            MotionEvent.ACTION_CANCEL -> clearPattern()
        }
        // Returning true for the down event is what keeps the move and up events coming to this
        // view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width / 3f
        val h = height / 3f
        val size = minOf(w, h)
        val pathColor = if (displayMode == DisplayMode.Wrong) Color.RED else circleColor
        paint.style = Paint.Style.FILL
        for (row in 0..2) for (column in 0..2) {
            // In stealth mode every dot is drawn unselected, so the grid shows no trace of the
            // pattern.
            val selected = !stealthMode && pattern.any { it.row == row && it.column == column }
            paint.color = if (selected) pathColor else circleColor
            // Selected dots use 0.12 of the smaller cell side as radius, others 0.07; with
            // 100-pixel cells that is 12 against 7.
            canvas.drawCircle((column + 0.5f) * w, (row + 0.5f) * h, size * if (selected) 0.12f else 0.07f, paint)
        }
        if (stealthMode || pattern.isEmpty()) return
        paint.color = pathColor
        paint.strokeWidth = size * 0.05f
        for (i in 1 until pattern.size) {
            val a = pattern[i - 1]
            val b = pattern[i]
            canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h, (b.column + 0.5f) * w, (b.row + 0.5f) * h, paint)
        }
        // The return above means the pattern is not empty here, so last() has a cell to start
        // from.
        if (touchX >= 0) {
            val last = pattern.last()
            canvas.drawLine((last.column + 0.5f) * w, (last.row + 0.5f) * h, touchX, touchY, paint)
        }
    }
}
