/*
 * Lets the user resize a widget placed on a cell grid by dragging edge and corner handles drawn
 * over the host, and snaps the widget to whole cells. The constructor reads the item's cell bounds
 * and inflates a full-size handle overlay whose padding marks the widget rectangle as pixel
 * insets. On touch down, a handle records the finger position, sets an inset limit and animates
 * its edge to the finger. Each move turns the finger offset into whole cells and asks the drag
 * controller whether that rectangle fits; if it does, the widget view is resized, its bounds are
 * stored and other items are shifted. On release, the new bounds become the base for the next
 * gesture and the handles animate back onto the cell grid.
 */
package widget.resize

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import app.dock.AppActions
import app.dock.HomeDragController
import app.dock.ItemInfo
import g.app.gl.launcher.R
import g.app.gl.launcher.WidgetHostView
import g.app.gl.al.drag.WidgetHost
import layout.absolute.AbsoluteLayout
import kotlin.math.roundToInt

/**
 * cellUnitWidth and cellUnitHeight are pixels per cell. maxCellsWidth and maxCellsHeight bound a
 * cell position plus its span. gridPadding is added only to the handles' top inset, not to the
 * widget's top margin.
 */
class WidgetResizer(
    private val context: Context,
    private val host: RelativeLayout,
    private val itemInfo: ItemInfo,
    private val dragController: HomeDragController,
    private val cellUnitWidth: Int,
    private val cellUnitHeight: Int,
    private val maxCellsWidth: Int,
    private val maxCellsHeight: Int,
    private val gridPadding: Int
) : View.OnTouchListener {

    /**
     * True only while an animateTo animation runs; ACTION_MOVE is ignored during that time.
     */
    private var animating = false
    /**
     * bottomPx, leftPx, rightPx and topPx are pixel insets of the widget rectangle from the host's
     * bottom, left, right and top edges; refreshHandles turns them into overlay padding.
     */
    private var bottomPx = 0
    /**
     * Read once in setUpHandles; the right and bottom insets are derived from these.
     */
    private var hostHeight = 0
    private var hostWidth = 0
    private var leftPx = 0
    /**
     * Largest inset the dragged edge may reach on each axis. ACTION_DOWN sets it from the opposite
     * edge minus one smaller cell unit.
     */
    private var maxInsetXPx = 0
    private var maxInsetYPx = 0
    private var rightPx = 0
    /**
     * Candidate left and top cells from the left and top computations. They become cellLeft and
     * cellTop only after tryResize accepts them, and the handlers reset them to the committed
     * values when a proposal is dropped.
     */
    private var tempLeftCells = 0
    private var tempTopCells = 0
    private var topPx = 0
    /**
     * Raw position at ACTION_DOWN; each move measures its offset from here, not from the previous
     * move.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * The original* fields hold the bounds at the start of the gesture and are the base for cell
     * offsets; the plain fields hold the last accepted bounds.
     */
    private var originalCellHeight = 0
    private var cellHeight = 0
    private var originalCellWidth = 0
    private var cellWidth = 0
    private var originalCellTop = 0
    private var cellTop = 0
    private var originalCellLeft = 0
    private var cellLeft = 0
    /**
     * The cast fails unless the item's view is a ViewGroup; applyLayout also needs its layout
     * params to be AbsoluteLayout.LayoutParams.
     */
    private val widgetGroup: ViewGroup = itemInfo.getView() as ViewGroup
    private lateinit var widgetView: View
    /**
     * 16 dp in pixels, e.g. 42 at density 2.625. refreshHandles subtracts it from every inset, so
     * the overlay's content area reaches this far past each widget edge.
     */
    private val handlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()

    /**
     * Animate the handles so they snap onto the current cell bounds after resizing.
     */
    private fun animateSnapBack() {
        // The current, possibly mid-drag, insets are the start of the animation.
        val startLeft = leftPx
        val startTop = topPx
        val startRight = rightPx
        val startBottom = bottomPx

        // Targets come from the committed cells. Example: hostWidth 1080, cellUnitWidth 270,
        // cellLeft 1 and cellWidth 2 give leftPx 270 and rightPx 1080 - 270 - 540 = 270.
        leftPx = cellLeft * cellUnitWidth
        topPx = cellTop * cellUnitHeight + gridPadding
        rightPx = hostWidth - leftPx - (cellUnitWidth * cellWidth)
        bottomPx = hostHeight - topPx - (cellUnitHeight * cellHeight)

        val leftDiff = leftPx - startLeft
        val topDiff = topPx - startTop
        val rightDiff = rightPx - startRight
        val bottomDiff = bottomPx - startBottom

        // Moves no view. Each frame interpolates the four inset fields and reapplies them as
        // padding. toInt truncates, but at interpolatedTime 1 each field equals its target.
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                leftPx = startLeft + (leftDiff * interpolatedTime).toInt()
                topPx = startTop + (topDiff * interpolatedTime).toInt()
                rightPx = startRight + (rightDiff * interpolatedTime).toInt()
                bottomPx = startBottom + (bottomDiff * interpolatedTime).toInt()
                refreshHandles()
            }
        }

        animation.setDuration(200)
        widgetView.startAnimation(animation)
    }

    /**
     * Animate resizing to a target rectangle.
     */
    private fun animateTo(leftTarget: Int, topTarget: Int, rightTarget: Int, bottomTarget: Int) {
        // Starts from the current insets. ACTION_DOWN passes the finger position for the dragged
        // edges and the current insets for the others.
        val oldLeft = leftPx
        val oldTop = topPx
        val oldRight = rightPx
        val oldBottom = bottomPx

        val leftDiff = leftTarget - oldLeft
        val topDiff = topTarget - oldTop
        val rightDiff = rightTarget - oldRight
        val bottomDiff = bottomTarget - oldBottom

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                leftPx = oldLeft + (leftDiff * interpolatedTime).toInt()
                topPx = oldTop + (topDiff * interpolatedTime).toInt()
                rightPx = oldRight + (rightDiff * interpolatedTime).toInt()
                bottomPx = oldBottom + (bottomDiff * interpolatedTime).toInt()
                refreshHandles()
            }
        }

        // The listener raises animating for these 100 ms, so moves wait until the edge has reached
        // the finger.
        animation.setDuration(100)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animating = true
            }

            override fun onAnimationEnd(animation: Animation) {
                animating = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        widgetView.startAnimation(animation)
    }

    /**
     * Compute desired height when dragging the bottom handle.
     */
    private fun computeHeightFromBottomDrag(event: MotionEvent): Int {
        // The bottom inset follows the finger. For example, hostHeight 2000 and rawY 1500 give
        // 500. Past maxInsetYPx the inset is clamped and no size is proposed.
        bottomPx = hostHeight - event.rawY.toInt()
        if (bottomPx > maxInsetYPx) {
            bottomPx = maxInsetYPx
            return -1
        }

        // dy is negative when the finger moved down, which grows the height. Example:
        // cellUnitHeight 200, originalCellHeight 2, finger 250 px lower: -1.25 rounds to -1, so
        // diffCells is 1 and the height becomes 3.
        val dy = touchDownY - event.rawY
        val diffCells = Math.abs((dy / cellUnitHeight).roundToInt())
        // Reached only when the inset is in range, so the clamped path leaves the overlay as it
        // was last drawn.
        refreshHandles()

        var newCellHeight = if (dy < 0f) {
            originalCellHeight + diffCells
        } else {
            originalCellHeight - diffCells
        }

        // The height is at least 1 and is capped so cellTop plus the height stays within
        // maxCellsHeight.
        if (newCellHeight <= 0) newCellHeight = 1
        if (newCellHeight + cellTop > maxCellsHeight) {
            newCellHeight = maxCellsHeight - cellTop
        }

        // -1 means there is no new size, either because the edge was clamped or because the height
        // is unchanged.
        return if (newCellHeight != cellHeight) newCellHeight else -1
    }

    /**
     * Handle drag on the bottom handle.
     */
    private fun onBottomDrag(event: MotionEvent) {
        // A bottom drag keeps cellTop, so there is no candidate cell to reset.
        val newCellHeight = computeHeightFromBottomDrag(event)
        if (newCellHeight == -1) return

        // If the controller refuses, the cell fields stay unchanged, and the next move retries
        // from touchDown.
        if (dragController.tryResize(cellLeft, cellTop, cellWidth, newCellHeight)) {
            cellHeight = newCellHeight
            applyLayout()
        }
    }

    /**
     * Save the updated position and size to the item info.
     */
    private fun saveItemInfo() {
        // Cell, last-cell and origin-cell positions all get the same values. applyLayout runs this
        // on every accepted step, so the item is updated during the drag, not only on release.
        itemInfo.setCellX(cellLeft)
        itemInfo.setCellY(cellTop)
        itemInfo.setLastCellX(cellLeft)
        itemInfo.setLastCellY(cellTop)
        itemInfo.setOriginCellX(cellLeft)
        itemInfo.setOriginCellY(cellTop)
        itemInfo.setCellWidth(cellWidth)
        itemInfo.setCellHeight(cellHeight)
        AppActions.updateItem(itemInfo)
    }

    /**
     * Create resize handles.
     */
    private fun setUpHandles() {
        // Inflated without a parent and added at MATCH_PARENT, so its padding maps the insets onto
        // the host.
        widgetView = LayoutInflater.from(context).inflate(R.layout.widget_resizer, null, false)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        host.addView(widgetView, params)

        // Needs the host to be laid out already; the size stays fixed for this resizer.
        hostHeight = host.height
        hostWidth = host.width

        // Example: cellUnitWidth 270, cellX 1, width 2 and hostWidth 1080 give leftPx 270 and
        // rightPx 270. topPx also adds gridPadding.
        leftPx = cellUnitWidth * itemInfo.getCellX()
        topPx = (cellUnitHeight * itemInfo.getCellY()) + gridPadding
        rightPx = (hostWidth - leftPx) - (cellUnitWidth * originalCellWidth)
        bottomPx = (hostHeight - topPx) - (cellUnitHeight * originalCellHeight)

        refreshHandles()

        // All handles share this listener and are told apart in onTouch by their String tag, so
        // each tag here must match a branch there.
        widgetView.findViewWithTag<View>("left").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("top").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("right").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("bottom").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("leftTop").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("leftBottom").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("rightTop").setOnTouchListener(this)
        widgetView.findViewWithTag<View>("rightBottom").setOnTouchListener(this)

        // Tells the drag controller about the item before any tryResize call.
        dragController.startResize(itemInfo)
    }

    /**
     * Compute desired width and left cell when dragging the left handle.
     */
    private fun computeWidthFromLeftDrag(event: MotionEvent): Int {
        // leftPx follows the finger directly, up to maxInsetXPx.
        leftPx = event.rawX.toInt()
        if (leftPx > maxInsetXPx) {
            leftPx = maxInsetXPx
            return -1
        }

        // dx is positive when the finger moved left, which widens the widget and moves its left
        // cell left. Example: originalCellLeft 2, width 3, cellUnitWidth 100, finger 160 px left:
        // 1.6 rounds to 2, so the width becomes 5 and tempLeftCells 0.
        val dx = touchDownX - event.rawX
        val diffCells = Math.abs((dx / cellUnitWidth).roundToInt())
        refreshHandles()

        var newCellWidth: Int
        if (dx < 0f) {
            newCellWidth = originalCellWidth - diffCells
            tempLeftCells = originalCellLeft + diffCells
        } else {
            newCellWidth = originalCellWidth + diffCells
            tempLeftCells = originalCellLeft - diffCells
        }

        if (newCellWidth <= 0) newCellWidth = 1
        if (tempLeftCells < 0) tempLeftCells = 0
        // An overflowing span is rejected, not capped. tempLeftCells keeps the value just computed
        // until the caller resets it.
        if (newCellWidth + tempLeftCells > maxCellsWidth) return -1

        // A step counts as a change when either the width or the left cell differs from the
        // committed bounds.
        return if (cellWidth != newCellWidth || cellLeft != tempLeftCells) newCellWidth else -1
    }

    /**
     * Resize using both left and bottom handles.
     */
    private fun onLeftBottomDrag(event: MotionEvent) {
        // Both calls move their insets and refresh the overlay, even when the other one returns
        // -1.
        var newCellWidth = computeWidthFromLeftDrag(event)
        var newCellHeight = computeHeightFromBottomDrag(event)

        // Nothing changed on either axis, so the candidate is set back to the committed left cell.
        if (newCellWidth == -1 && newCellHeight == -1) {
            tempLeftCells = cellLeft
            return
        }

        // When only the height changed, the width and its left cell fall back to the committed
        // ones, so tryResize gets one consistent rectangle.
        if (newCellWidth == -1) {
            tempLeftCells = cellLeft
            newCellWidth = cellWidth
        }

        if (newCellHeight == -1) {
            newCellHeight = cellHeight
        }

        // Left cell, width and height are committed together only when the whole rectangle is
        // accepted.
        if (dragController.tryResize(tempLeftCells, cellTop, newCellWidth, newCellHeight)) {
            cellWidth = newCellWidth
            cellLeft = tempLeftCells
            cellHeight = newCellHeight
            applyLayout()
        }
    }

    /**
     * Handle drag on the left handle.
     */
    private fun onLeftDrag(event: MotionEvent) {
        // Any -1 result, whether clamped, rejected or unchanged, resets the candidate left cell.
        val newCellWidth = computeWidthFromLeftDrag(event)
        if (newCellWidth == -1) {
            tempLeftCells = cellLeft
            return
        }

        // The left cell and the width change by the same diffCells, so the right edge stays on its
        // cell unless a floor at width 1 or left 0 applied.
        if (dragController.tryResize(tempLeftCells, cellTop, newCellWidth, cellHeight)) {
            cellWidth = newCellWidth
            cellLeft = tempLeftCells
            applyLayout()
        }
    }

    /**
     * Resize using left and top handles.
     */
    private fun onLeftTopDrag(event: MotionEvent) {
        // Height is computed before width here, the reverse of the left-bottom case; each call
        // updates only its own inset and candidate.
        var newCellHeight = computeHeightFromTopDrag(event)
        var newCellWidth = computeWidthFromLeftDrag(event)

        if (newCellHeight == -1 && newCellWidth == -1) {
            tempTopCells = cellTop
            tempLeftCells = cellLeft
            return
        }

        if (newCellWidth == -1) {
            tempLeftCells = cellLeft
            newCellWidth = cellWidth
        }

        if (newCellHeight == -1) {
            tempTopCells = cellTop
            newCellHeight = cellHeight
        }

        // The candidate top and left cells are committed only together with the sizes.
        if (dragController.tryResize(tempLeftCells, tempTopCells, newCellWidth, newCellHeight)) {
            cellHeight = newCellHeight
            cellTop = tempTopCells
            cellWidth = newCellWidth
            cellLeft = tempLeftCells
            applyLayout()
        }
    }

    /**
     * Compute new width when dragging the right handle.
     */
    private fun computeWidthFromRightDrag(event: MotionEvent): Int {
        // The right inset is bounded by maxInsetXPx, which the right-side cases compute from leftPx.
        // For example, hostWidth 1080 and rawX 900 give 180.
        rightPx = hostWidth - event.rawX.toInt()
        if (rightPx > maxInsetXPx) {
            rightPx = maxInsetXPx
            return -1
        }

        // dx is negative when the finger moved right, which widens the widget. The left cell never
        // moves.
        val dx = touchDownX - event.rawX
        val diffCells = Math.abs((dx / cellUnitWidth).roundToInt())
        refreshHandles()

        var newCellWidth = if (dx < 0f) {
            originalCellWidth + diffCells
        } else {
            originalCellWidth - diffCells
        }

        if (newCellWidth <= 0) newCellWidth = 1
        // Capped to the cells left before the grid edge. Example: maxCellsWidth 4, cellLeft 1 and
        // a proposal of 5 give 3.
        if (newCellWidth + cellLeft > maxCellsWidth) {
            newCellWidth = maxCellsWidth - cellLeft
        }

        return if (newCellWidth != cellWidth) newCellWidth else -1
    }

    /**
     * Handle resize with right and bottom handles.
     */
    private fun onRightBottomDrag(event: MotionEvent) {
        // Right and bottom drags keep the origin, so cellLeft and cellTop pass through unchanged.
        var newCellWidth = computeWidthFromRightDrag(event)
        var newCellHeight = computeHeightFromBottomDrag(event)

        if (newCellWidth == -1 && newCellHeight == -1) return

        if (newCellWidth == -1) newCellWidth = cellWidth
        if (newCellHeight == -1) newCellHeight = cellHeight

        if (dragController.tryResize(cellLeft, cellTop, newCellWidth, newCellHeight)) {
            cellWidth = newCellWidth
            cellHeight = newCellHeight
            applyLayout()
        }
    }

    /**
     * Handle drag on the right handle.
     */
    private fun onRightDrag(event: MotionEvent) {
        val newCellWidth = computeWidthFromRightDrag(event)
        if (newCellWidth == -1) return

        if (dragController.tryResize(cellLeft, cellTop, newCellWidth, cellHeight)) {
            cellWidth = newCellWidth
            applyLayout()
        }
    }

    /**
     * Resize with right and top handles.
     */
    private fun onRightTopDrag(event: MotionEvent) {
        // Only the top candidate needs restoring, because the right computation never touches
        // tempLeftCells.
        var newCellWidth = computeWidthFromRightDrag(event)
        var newCellHeight = computeHeightFromTopDrag(event)

        if (newCellWidth == -1 && newCellHeight == -1) {
            tempTopCells = cellTop
            return
        }

        if (newCellWidth == -1) newCellWidth = cellWidth
        if (newCellHeight == -1) {
            newCellHeight = cellHeight
            tempTopCells = cellTop
        }

        if (dragController.tryResize(cellLeft, tempTopCells, newCellWidth, newCellHeight)) {
            cellWidth = newCellWidth
            cellHeight = newCellHeight
            cellTop = tempTopCells
            applyLayout()
        }
    }

    /**
     * Apply the current edge offsets as padding to the handle overlay.
     */
    private fun refreshHandles() {
        // Padding is each inset minus handlePadding; e.g. leftPx 270 with handlePadding 42 gives
        // 228. An inset below handlePadding yields negative padding.
        widgetView.setPadding(
            leftPx - handlePadding,
            topPx - handlePadding,
            rightPx - handlePadding,
            bottomPx - handlePadding
        )
    }

    /**
     * Apply changes to the actual widget view.
     */
    private fun applyLayout() {
        // Pixel size from whole cells: 2 cells of 270 px give 540.
        val width = cellWidth * cellUnitWidth
        val height = cellHeight * cellUnitHeight

        // The widget is placed by margins inside an AbsoluteLayout. The cast throws for other
        // params types. The top margin leaves out gridPadding.
        val lp = widgetGroup.layoutParams as AbsoluteLayout.LayoutParams
        lp.width = width
        lp.height = height
        lp.leftMargin = cellLeft * cellUnitWidth
        lp.topMargin = cellTop * cellUnitHeight
        // Assigning the params back makes the view request a new layout; changing lp alone would
        // not.
        widgetGroup.layoutParams = lp

        val widgetHost = widgetGroup as? WidgetHost
        if (widgetHost != null) {
            // The first child gets minimum sizes equal to the cell span.
            val hostView = widgetHost.getChildAt(0)
            hostView.minimumHeight = height
            hostView.minimumWidth = width

            if (hostView is WidgetHostView) {
                // Sizes are passed in dp, pixels divided by density: 540 px at density 2.0 give
                // 270. From API S a list of SizeF is passed; earlier levels get the same value as
                // both the minimum and the maximum.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val w = width / context.resources.displayMetrics.density
                    val h = height / context.resources.displayMetrics.density
                    hostView.updateAppWidgetSize(Bundle(), listOf(SizeF(w, h)))
                } else {
                    val w = (width / context.resources.displayMetrics.density).toInt()
                    val h = (height / context.resources.displayMetrics.density).toInt()
                    hostView.updateAppWidgetSize(null, w, h, w, h)
                }
            }
        }

        // The first child gets fixed RelativeLayout params at exactly the span size.
        widgetGroup.getChildAt(0).layoutParams = RelativeLayout.LayoutParams(width, height)

        // Runs on every accepted step, so the bounds are saved and other items are shifted during
        // the drag.
        saveItemInfo()
        dragController.shiftItemsForDrop()
    }

    /**
     * Compute new height when dragging the top handle.
     */
    private fun computeHeightFromTopDrag(event: MotionEvent): Int {
        // topPx follows the finger directly, up to maxInsetYPx.
        topPx = event.rawY.toInt()
        if (topPx > maxInsetYPx) {
            topPx = maxInsetYPx
            return -1
        }

        // dy is positive when the finger moved up, which grows the height and moves the top cell
        // up by the same count; moving down does the reverse.
        val dy = touchDownY - event.rawY
        val diffCells = Math.abs((dy / cellUnitHeight).roundToInt())
        refreshHandles()

        var newCellHeight: Int
        if (dy < 0f) {
            newCellHeight = originalCellHeight - diffCells
            tempTopCells = originalCellTop + diffCells
        } else {
            newCellHeight = originalCellHeight + diffCells
            tempTopCells = originalCellTop - diffCells
        }

        if (newCellHeight <= 0) newCellHeight = 1
        if (tempTopCells < 0) tempTopCells = 0
        // Overflow rejects the step instead of capping it; tempTopCells keeps its new value until
        // the caller resets it.
        if (newCellHeight + tempTopCells > maxCellsHeight) return -1

        return if (cellHeight != newCellHeight || cellTop != tempTopCells) newCellHeight else -1
    }

    /**
     * Handle drag on the top handle.
     */
    private fun onTopDrag(event: MotionEvent) {
        val newCellHeight = computeHeightFromTopDrag(event)
        // Any -1 result resets the candidate top cell.
        if (newCellHeight == -1) {
            tempTopCells = cellTop
            return
        }

        if (dragController.tryResize(cellLeft, tempTopCells, cellWidth, newCellHeight)) {
            cellHeight = newCellHeight
            cellTop = tempTopCells
            applyLayout()
        }
    }

    /**
     * Handle any touch events on the handles.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Down, move, up and cancel are consumed; any other action returns false.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
                // The smaller cell dimension is the gap kept between a dragged edge and its
                // opposite edge on both axes.
                val minUnit = Math.min(cellUnitHeight, cellUnitWidth)

                // Tags must be Strings. A tag with no match does nothing on down and move.
                when (v.tag as String) {
                    "left" -> {
                        // Example: hostWidth 1080, rightPx 270 and minUnit 200 give 610, which is
                        // 200 px short of the right edge at 810.
                        maxInsetXPx = (hostWidth - rightPx) - minUnit
                        // Edge handles that are not being dragged stay hidden until release;
                        // corner handles stay visible.
                        widgetView.findViewWithTag<View>("top").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("right").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("bottom").setVisibility(View.INVISIBLE)
                        // Raw X is used directly as the left inset, so the edge jumps to the
                        // finger over 100 ms.
                        animateTo(event.rawX.toInt(), topPx, rightPx, bottomPx)
                    }
                    "top" -> {
                        maxInsetYPx = (hostHeight - bottomPx) - minUnit
                        widgetView.findViewWithTag<View>("left").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("right").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("bottom").setVisibility(View.INVISIBLE)
                        animateTo(leftPx, event.rawY.toInt(), rightPx, bottomPx)
                    }
                    "right" -> {
                        // Here the limit bounds rightPx and is measured from the left edge.
                        maxInsetXPx = (hostWidth - leftPx) - minUnit
                        widgetView.findViewWithTag<View>("left").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("top").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("bottom").setVisibility(View.INVISIBLE)
                        animateTo(leftPx, topPx, hostWidth - event.rawX.toInt(), bottomPx)
                    }
                    "bottom" -> {
                        maxInsetYPx = (hostHeight - topPx) - minUnit
                        widgetView.findViewWithTag<View>("left").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("top").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("right").setVisibility(View.INVISIBLE)
                        animateTo(leftPx, topPx, rightPx, hostHeight - event.rawY.toInt())
                    }
                    "leftTop" -> {
                        // A corner sets limits on both axes, each from the opposite edge, and
                        // hides only the two far edge handles.
                        maxInsetXPx = (hostWidth - rightPx) - minUnit
                        maxInsetYPx = (hostHeight - bottomPx) - minUnit
                        widgetView.findViewWithTag<View>("right").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("bottom").setVisibility(View.INVISIBLE)
                        animateTo(event.rawX.toInt(), event.rawY.toInt(), rightPx, bottomPx)
                    }
                    "leftBottom" -> {
                        maxInsetXPx = (hostWidth - rightPx) - minUnit
                        maxInsetYPx = (hostHeight - topPx) - minUnit
                        widgetView.findViewWithTag<View>("top").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("right").setVisibility(View.INVISIBLE)
                        animateTo(event.rawX.toInt(), topPx, rightPx, hostHeight - event.rawY.toInt())
                    }
                    "rightTop" -> {
                        maxInsetXPx = (hostWidth - leftPx) - minUnit
                        maxInsetYPx = (hostHeight - bottomPx) - minUnit
                        widgetView.findViewWithTag<View>("left").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("bottom").setVisibility(View.INVISIBLE)
                        animateTo(leftPx, event.rawY.toInt(), hostWidth - event.rawX.toInt(), bottomPx)
                    }
                    "rightBottom" -> {
                        maxInsetXPx = (hostWidth - leftPx) - minUnit
                        maxInsetYPx = (hostHeight - topPx) - minUnit
                        widgetView.findViewWithTag<View>("left").setVisibility(View.INVISIBLE)
                        widgetView.findViewWithTag<View>("top").setVisibility(View.INVISIBLE)
                        animateTo(leftPx, topPx, hostWidth - event.rawX.toInt(), hostHeight - event.rawY.toInt())
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves during the animation are dropped. Later moves still measure from
                // touchDown, so the offset is not lost.
                if (animating) return true

                when (v.tag as String) {
                    "left" -> onLeftDrag(event)
                    "top" -> onTopDrag(event)
                    "right" -> onRightDrag(event)
                    "bottom" -> onBottomDrag(event)
                    "leftTop" -> onLeftTopDrag(event)
                    "leftBottom" -> onLeftBottomDrag(event)
                    "rightTop" -> onRightTopDrag(event)
                    "rightBottom" -> onRightBottomDrag(event)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // End-of-gesture bounds become the base for the next gesture, also when the
                // system cancels it.
                originalCellHeight = cellHeight
                originalCellWidth = cellWidth
                originalCellTop = cellTop
                originalCellLeft = cellLeft

                // Only position and size are written here; saveItemInfo already stored them on
                // each accepted step.
                itemInfo.setCellHeight(originalCellHeight)
                itemInfo.setCellWidth(originalCellWidth)
                itemInfo.setCellY(originalCellTop)
                itemInfo.setCellX(originalCellLeft)

                // Shows again the edge handles hidden on ACTION_DOWN.
                widgetView.findViewWithTag<View>("left").setVisibility(View.VISIBLE)
                widgetView.findViewWithTag<View>("top").setVisibility(View.VISIBLE)
                widgetView.findViewWithTag<View>("right").setVisibility(View.VISIBLE)
                widgetView.findViewWithTag<View>("bottom").setVisibility(View.VISIBLE)

                // Handles left where the finger stopped animate onto the committed cell rectangle.
                animateSnapBack()
            }

            else -> return event.action == MotionEvent.ACTION_CANCEL
        }
        return true
    }

    /**
     * Take the initial cell bounds from the item and set up the handles.
     */
    init {
        // Current and original bounds start equal; they diverge during a gesture and are set equal
        // again on release.
        originalCellWidth = itemInfo.getCellWidth(); cellWidth = originalCellWidth
        originalCellHeight = itemInfo.getCellHeight(); cellHeight = originalCellHeight
        originalCellLeft = itemInfo.getCellX(); cellLeft = originalCellLeft
        originalCellTop = itemInfo.getCellY(); cellTop = originalCellTop

        // Must run after these assignments, because setUpHandles uses originalCellWidth and
        // originalCellHeight for the right and bottom insets. It also relies on handlePadding and
        // widgetGroup, which are initialized earlier in declaration order.
        setUpHandles()
    }
}
