package layout.absolute

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import g.app.gl.launcher.ErrorLogger
import kotlin.math.max

/**
 * A layout that places each child at the exact position given by the left and top
 * margins of its layout params.
 */
open class AbsoluteLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Any other params type fails this check and is converted by generateLayoutParams, so onLayout
     * and onMeasure can cast to LayoutParams without checking.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        // Only width and height carry over; margins are reset, so a converted child is placed at
        // the top-left padding corner.
        return LayoutParams(p)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val count = childCount

        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val lp = child.layoutParams as LayoutParams

                // Margins are offsets from the padded corner, so children may overlap. For
                // example, paddingLeft 8 and leftMargin 100 put the left edge at 108.
                val childLeft = paddingLeft + lp.leftMargin
                val childTop = paddingTop + lp.topMargin
                child.layout(
                    childLeft, childTop,
                    childLeft + child.measuredWidth,
                    childTop + child.measuredHeight
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val count = childCount

            // Children are measured against the parent's spec as given; their margins are not
            // subtracted first.
            measureChildren(widthMeasureSpec, heightMeasureSpec)

            var maxWidth = 0
            var maxHeight = 0

            for (i in 0 until count) {
                val child = getChildAt(i)
                if (child.visibility != GONE) {
                    val lp = child.layoutParams as LayoutParams

                    // The content extent is the far edge of the farthest child. For example,
                    // leftMargin 100 with a measured width 50 reaches 150.
                    val childRight = lp.leftMargin + child.measuredWidth
                    val childBottom = lp.topMargin + child.measuredHeight

                    maxWidth = max(maxWidth, childRight)
                    maxHeight = max(maxHeight, childBottom)
                }
            }

            // Padding is added after the maximum is taken, so it counts once.
            maxWidth += paddingLeft + paddingRight
            maxHeight += paddingTop + paddingBottom

            var heightSize = maxHeight
            heightSize = max(heightSize, suggestedMinimumHeight)

            setMeasuredDimension(
                View.resolveSizeAndState(max(maxWidth, suggestedMinimumWidth), widthMeasureSpec, 0),
                View.resolveSizeAndState(heightSize, heightMeasureSpec, 0)
            )
        } catch (e: Exception) {
            // A failure is only logged, and setMeasuredDimension is not reached in that pass.
            ErrorLogger.log(e)
        }
    }

    override fun shouldDelayChildPressedState(): Boolean = false

    /**
     * Per-child layout information associated with AbsoluteLayout.
     * The left and top margins give the location of the child within the view group.
     */
    class LayoutParams : MarginLayoutParams {
        /**
         * With this constructor the child is placed at 0,0.
         */
        constructor(width: Int, height: Int) : super(width, height) {
            leftMargin = 0
            topMargin = 0
        }

        /**
         * Creates a new set of layout parameters with the specified width, height
         * and location.
         *
         * @param width the width, either [MarginLayoutParams.FILL_PARENT] or [MarginLayoutParams.WRAP_CONTENT],
         * or a fixed size in pixels
         * @param height the height, either [MarginLayoutParams.FILL_PARENT] or [MarginLayoutParams.WRAP_CONTENT],
         * or a fixed size in pixels
         * @param leftMargin the X location of the child
         * @param topMargin the Y location of the child
         */
        constructor(width: Int, height: Int, leftMargin: Int, topMargin: Int) : super(width, height) {
            this.leftMargin = leftMargin
            this.topMargin = topMargin
        }
    
        constructor(source: ViewGroup.LayoutParams) : super(source) {
            leftMargin = 0
            topMargin = 0
        }
    }
}
