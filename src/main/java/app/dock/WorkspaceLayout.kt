/*
 * Builds one home-screen page as a grid of absolutely positioned views and keeps each view in step
 * with a drag controller. bind stores the controller and listener, reads grid sizes from
 * preferences, then loads this page's rows from drag_drop_table. Each row becomes an app, folder
 * or intent icon, a widget host or a hidden-widget placeholder. Each view sits at leftMargin
 * column * textWidth and topMargin row * cellHeight, is tagged with its ItemInfo and is registered
 * with the controller under pageIndex. bind must run before any other public call, because
 * dragController and listener are read with !!.
 */
package app.dock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import cache.AppCache
import app.upgrade.AppDatabase
import app.upgrade.CursorUtils
import g.app.gl.launcher.AUGApplication
import g.app.gl.launcher.BadgeDrawables
import g.app.gl.launcher.DragDropIconCache
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.launcher.WidgetHostView
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost
import layout.absolute.AbsoluteLayout

/**
 * pageTag becomes this view's tag and is read back as an Int in bind. pageIndex is what every
 * drag-controller call receives to identify the page.
 */
class WorkspaceLayout(
    context: Context,
    pageTag: Int,
    private val pageIndex: Int
) : AbsoluteLayout(context) {

    private var columnCount = 0
    private var rowCount = 0
    /**
     * This is the full cell height in px, set in loadSettings as HOMETXTHEIGHT plus iconHeight, so
     * row r starts at topMargin r * cellHeight.
     */
    private var cellHeight = 0
    /**
     * This also serves as the cell width, so column c starts at leftMargin c * textWidth.
     */
    private var textWidth = 0
    private var iconHeight = 0
    private var textSize = 0
    private var textColor = 0
    /**
     * Taken from the view tag in bind and used as the pageid filter of the load query.
     */
    private var pageId = 0
    /**
     * Within one load, the first icon holder's params are resized to iconHeight, and that same
     * object is then assigned to every later icon holder.
     */
    private var iconLayoutParams: android.view.ViewGroup.LayoutParams? = null
    private var listener: HomeListener? = null
    /**
     * Equals 5 dp converted to whole pixels, for example 10 px at density 2. toggleWidgetPadding
     * switches to this value.
     */
    private val defaultPadding: Int
    /**
     * Fetched lazily in prepareItem and set back to null at the end of loadFromDatabase.
     */
    private var packageManager: PackageManager? = null
    /**
     * Both animations are loaded in bind. The touch one plays on ACTION_DOWN of an icon, and the
     * settle one plays after an animated move back.
     */
    private var touchAnimation: Animation? = null
    private var settleAnimation: Animation? = null
    /**
     * Set in bind. Every view added or removed here is mirrored to it with pageIndex.
     */
    private var dragController: HomeDragController? = null
    // Counts removeAllViews calls, so a widget holder posted before one is not added after it.
    private var clears = 0

    init {
        // With splitting off, a multi-touch gesture is not divided among several children.
        setMotionEventSplittingEnabled(false)
        // bind casts this tag back to Int, so it has to stay an Int.
        tag = pageTag
        defaultPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            5f,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Lets AppCache fill the app fields, honouring forceTextMode. A null title, or one equal to
     * bracketMarker, falls back to defaultTitle before the view is built.
     */
    private fun prepareItem(itemInfo: ItemInfo, forceTextMode: Boolean = false) {
        AppCache.INSTANCE.fillAppInfo(itemInfo, forceTextMode)
        var title: String? = itemInfo.title
        if (title == null || title == LauncherState.bracketMarker) {
            title = itemInfo.defaultTitle
        }
        if (packageManager == null) {
            packageManager = context.packageManager
        }
        addItemView(itemInfo, title)
    }

    private fun addItemView(itemInfo: ItemInfo, title: String?) {
        itemInfo.label = title
        // Inflated without a parent, so the cell-sized params passed to addView below decide its
        // size.
        val container = LayoutInflater.from(getContext()).inflate(R.layout.circle_helper, null, false)

        // Example with default settings: textWidth 70 and cellHeight 70 (20 + 50). An item at
        // column 2, row 1 gets a 70x70 cell at leftMargin 140, topMargin 70.
        var layoutParams = LayoutParams(
            textWidth,
            cellHeight
        )
        layoutParams.run {
            topMargin = cellHeight * itemInfo.row
            leftMargin = textWidth * itemInfo.column
        }
        addView(container, layoutParams)
        val imgView = container.findViewById<View>(R.id.imageholder)
        // Changing this shared object changes the size of every icon already holding it.
        if (iconLayoutParams == null) {
            val lparam = imgView.layoutParams
            iconLayoutParams = lparam
            lparam.let {
                it.width = iconHeight
                it.height = iconHeight
            }
        }
        imgView.layoutParams = iconLayoutParams
        val iconImage = imgView.findViewById<ImageView>(R.id.icon1)
        iconImage.setImageDrawable(itemInfo.icon)
        // Attaches the badge count for the item's package, using the "HOME" context string.
        BadgeDrawables.showCount(iconImage, itemInfo.packageName, "HOME")
        LauncherState.dimIcon(iconImage, itemInfo)
        container.findViewById<TextView>(R.id.captionholder).apply {
            // The preference value is applied as raw pixels, not scaled sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@WorkspaceLayout.textSize.toFloat())
            setTextColor(textColor)
            text = title
        }
        // The tag links the view back to its ItemInfo; the listeners, hasItemAt and removeView all
        // cast it back.
        container.run {
            tag = itemInfo
            setOnTouchListener(ItemTouchListener())
            setOnClickListener(ItemClickListener())
            setOnLongClickListener(ItemLongClickListener())
        }
        itemInfo.view = container
        // Registration comes last, so the controller only sees views that are complete and placed.
        dragController!!.addItem(itemInfo, false, pageIndex)
    }

    /**
     * Reads every row whose pageid matches. An empty result returns right away and leaves the
     * shared icon params from earlier loads untouched.
     */
    private fun loadFromDatabase(isReload: Boolean) {
        val rawQuery = AppDatabase.getDatabase().rawQuery(
            "SELECT * FROM drag_drop_table WHERE pageid=" + pageId,
            null
        )
        if (CursorUtils.isEmpty(rawQuery)) {
            rawQuery.close()
            return
        }
        // Resetting here means the first icon of this load re-derives the shared icon size from
        // the current iconHeight.
        iconLayoutParams = null
        while (rawQuery.moveToNext()) {
            readItem(rawQuery, isReload)
        }
        rawQuery.close()
        packageManager = null
    }

    private fun readItem(cursor: Cursor, isReload: Boolean) {
        val itemInfo = ItemInfo()
        // Columns are read by position, so the table's column order must stay: id, pageid, x, y,
        // spanX, spanY, packageKey, className, intent, customIcon, defaultIcon, title, then widgetId.
        itemInfo.id = cursor.getInt(0)
        itemInfo.pageId = cursor.getInt(1)
        // The row comes from index 3 and the column from index 2, matching the column order above.
        itemInfo.row = cursor.getInt(3)
        itemInfo.widgetId = cursor.getInt(12)
        itemInfo.column = cursor.getInt(2)
        // Items outside the current grid are skipped
        if (itemInfo.column >= columnCount || itemInfo.row >= rowCount) {
            return
        }
        // Right after loading, the origin and prev cells both equal the stored cell.
        itemInfo.originColumn = itemInfo.column
        itemInfo.originRow = itemInfo.row
        itemInfo.prevColumn = itemInfo.column
        itemInfo.prevRow = itemInfo.row
        itemInfo.spanX = cursor.getInt(4)
        itemInfo.spanY = cursor.getInt(5)
        itemInfo.packageKey = cursor.getString(6)
        itemInfo.className = cursor.getString(7)
        itemInfo.intentUri = cursor.getString(8)
        itemInfo.customIcon = cursor.getBlob(9)
        itemInfo.defaultIcon = cursor.getBlob(10)
        itemInfo.title = cursor.getString(11)
        // The label is cleared here; addItemView later sets it to the final title.
        itemInfo.label = ""
        // forceTextMode is true on the first bind and false on reload. A className that is not
        // folderPackage must be non-null, or the !! throws.
        when (itemInfo.className) {
            // An exact folderPackage match is a folder, a bangMarker prefix is a widget, a
            // plusMarker prefix is an intent shortcut, and anything else is resolved as an app.
            LauncherState.folderPackage -> {
                addPlainItem(itemInfo, !isReload)
            }
            else -> {
                when {
                    itemInfo.className!!.startsWith(LauncherState.bangMarker) -> {
                        addWidgetLater(itemInfo)
                    }
                    itemInfo.className!!.startsWith(LauncherState.plusMarker) -> {
                        addIntentItem(itemInfo)
                    }
                    else -> {
                        prepareItem(itemInfo, !isReload)
                    }
                }
            }
        }
    }

    /**
     * Uses the custom icon bytes when present and non-empty, otherwise the default bytes. If
     * decoding yields null, or the stored URI cannot be parsed, the item goes to
     * AppActions.deleteItem and no view is made.
     */
    private fun addIntentItem(itemInfo: ItemInfo) {
        itemInfo.icon = if (itemInfo.customIcon?.isNotEmpty() == true) {
            ThemeHelper.bytesToDrawable(context, itemInfo.customIcon)
        } else {
            ThemeHelper.bytesToDrawable(context, itemInfo.defaultIcon)
        }
        if (itemInfo.icon == null) {
            AppActions.deleteItem(itemInfo)
            return
        }
        try {
            itemInfo.intent = Intent.parseUri(itemInfo.intentUri, 0)
        } catch (e: Exception) {
            AppActions.deleteItem(itemInfo)
            return
        }
        addItemView(itemInfo, itemInfo.title)
    }

    /**
     * Fills only the icon from AppCache. If no icon results, the item goes to
     * AppActions.deleteItem instead of being shown.
     */
    private fun addPlainItem(itemInfo: ItemInfo, forceTextMode: Boolean = false) {
        AppCache.INSTANCE.fillAppIcon(itemInfo, forceTextMode)
        if (itemInfo.icon == null) {
            AppActions.deleteItem(itemInfo)
            return
        }
        addItemView(itemInfo, itemInfo.title)
    }

    /**
     * Compares only the top-left cell of each tagged child, so cells covered by a span do not
     * count. A widget at (0,0) spanning 2x2 does not match an item at (1,1). Any non-null child
     * tag must be an ItemInfo, or the cast throws.
     */
    private fun hasItemAt(itemInfo: ItemInfo): Boolean {
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            if (view.tag != null) {
                val tagItem = view.tag as ItemInfo
                if (tagItem.column == itemInfo.column && itemInfo.row == tagItem.row) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Moves from the current margins to the target margins over 200 ms. For example, leftMargin 0
     * to 140 gives deltaLeft 140; the listener decides afterwards whether to play the settle
     * animation.
     */
    private fun animateMove(
        animateBack: Boolean,
        view: View,
        layoutParams: LayoutParams,
        startLeft: Int,
        startTop: Int,
        targetLeft: Int,
        targetTop: Int
    ) {
        val deltaTop = targetTop - startTop
        val deltaLeft = targetLeft - startLeft
        val animation = MoveAnimation(layoutParams, startTop, deltaTop, startLeft, deltaLeft, view)
        animation.duration = 200L
        animation.setAnimationListener(
            MoveAnimationListener(
                animateBack,
                this,
                layoutParams,
                targetLeft,
                targetTop,
                view
            )
        )
        view.startAnimation(animation)
    }

    /**
     * Animates the real layout margins instead of drawing a transform, so the view truly sits at
     * each intermediate spot and stays at the target when done.
     */
    private class MoveAnimation(
        private val layoutParams: LayoutParams,
        private val startTop: Int,
        private val deltaTop: Int,
        private val startLeft: Int,
        private val deltaLeft: Int,
        private val view: View
    ) :
        Animation() {
        /**
         * interpolatedTime runs from 0 to 1. For example, startLeft 0 and deltaLeft 140 at
         * interpolatedTime 0.5 give leftMargin 70. Reassigning layoutParams requests a new
         * layout on every frame.
         */
        protected override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
            // At interpolatedTime 1 the truncation yields exactly start + delta, which the end
            // listener relies on when it compares margins with the target.
            layoutParams.topMargin = startTop + (deltaTop * interpolatedTime).toInt()
            layoutParams.leftMargin = startLeft + (deltaLeft * interpolatedTime).toInt()
            view.layoutParams = layoutParams
        }

    }

    /**
     * Holds what is needed to decide, once the move ends, whether the view should play the settle
     * animation.
     */
    private class MoveAnimationListener(
        private val animateBack: Boolean,
        private val workspace: WorkspaceLayout,
        private val layoutParams: LayoutParams,
        private val targetLeft: Int,
        private val targetTop: Int,
        private val view: View
    ) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            // Settle plays only for a move-back that is still inside a drag and whose margins
            // landed exactly on the target. If the margins now point elsewhere, nothing plays.
            if (animateBack &&
                workspace.dragController!!.isDragging &&
                layoutParams.leftMargin == targetLeft &&
                layoutParams.topMargin == targetTop
            ) {
                view.startAnimation(workspace.settleAnimation)
            }
        }

    }

    /**
     * Defaults are 5 rows, 4 columns, icon 50, text 10 in white, width 70 and text height 20,
     * which gives cellHeight 70. Runs from bind, refresh and reload, before positions are
     * computed.
     */
    private fun loadSettings() {
        rowCount = LauncherState.prefs.getInt("HOMEROWNO", 5)
        columnCount = LauncherState.prefs.getInt("HOMECOLUMNNO", 4)
        iconHeight = LauncherState.prefs.getInt("HOMEIMGHEIGHT", 50)
        textSize = LauncherState.prefs.getInt("HOMETXTSIZE", 10)
        textColor = LauncherState.prefs.getInt("HOMETXTCLR", Color.WHITE)
        textWidth = LauncherState.prefs.getInt("HOMETXTWIDTH", 70)
        cellHeight = LauncherState.prefs.getInt(
            "HOMETXTHEIGHT",
            20
        ) + iconHeight
    }

    /**
     * This is the load-time widget path. A widgetId of -1 goes to AppActions.deleteItem, and a
     * real widget's holder is attached later through postWidgetHost.
     */
    private fun addWidgetLater(itemInfo: ItemInfo) {
        if (itemInfo.widgetId == -1) {
            AppActions.deleteItem(itemInfo)
            return
        }
        // Clamp the widget span to the grid and persist the change
        val endColumn = itemInfo.column + itemInfo.spanX
        // Example: with 4 columns, a widget at column 3 with spanX 2 ends at 5, so spanX becomes 1
        // and the new size is persisted.
        var needsUpdate = false
        if (endColumn > columnCount) {
            itemInfo.spanX = columnCount - itemInfo.column
            needsUpdate = true
        }
        val endRow = itemInfo.row + itemInfo.spanY
        if (endRow > rowCount) {
            itemInfo.spanY = rowCount - itemInfo.row
            needsUpdate = true
        }
        if (needsUpdate) {
            AppActions.updateItem(itemInfo)
        }
        // Widget rows must carry a packageKey, or the !! throws.
        val packageKey = itemInfo.packageKey!!
        // A placeholder replaces the widget when its package is in the hidden list, the drawer is
        // closed and HIDEDSHOWWIDGET is off. The placeholder gets a touch listener and a long
        // click, but no click.
        if (HomeActivity.isInHiddenList(packageKey) &&
            !LauncherState.drawerOpen &&
            !LauncherState.prefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val placeholderView = LayoutInflater.from(context).inflate(
                R.layout.widghid_resize, null, false
            )
            val layoutParams = LayoutParams(
                textWidth * itemInfo.spanX,
                cellHeight * itemInfo.spanY
            )
            layoutParams.run {
                topMargin = cellHeight * itemInfo.row
                leftMargin = textWidth * itemInfo.column
            }
            addView(placeholderView, layoutParams)
            itemInfo.view = placeholderView
            placeholderView.tag = itemInfo
            placeholderView.setOnTouchListener(TouchWakeListener())
            // The placeholder long-click passes fromWidget = true to onItemLongClick.
            placeholderView.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(itemInfo, false, pageIndex)
        } else {
            val widgetId = itemInfo.widgetId
            val widgetInfo = AUGApplication.widgetManager.getAppWidgetInfo(widgetId)
            val widgetHostView = AUGApplication.widgetHost.createView(
                context.applicationContext, widgetId, widgetInfo
            ) as WidgetHostView
            // The widget fills its holder; the holder's own padding comes from preferences.
            widgetHostView.setPadding(0, 0, 0, 0)
            val width = textWidth * itemInfo.spanX
            val height = cellHeight * itemInfo.spanY
            widgetHostView.setMinimumHeight(height)
            widgetHostView.setMinimumWidth(width)
            // Below Android 12, one dp size is passed as both minimum and maximum; for example,
            // 140 px at density 2 becomes 70 dp. From Android 12 on, a single SizeF in dp is
            // passed and keeps its fractions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val heightDp =
                    height / resources.displayMetrics.density
                val widthDp =
                    width / resources.displayMetrics.density
                widgetHostView.updateAppWidgetSize(
                    null, widthDp.toInt(), heightDp.toInt(), widthDp.toInt(), heightDp.toInt()
                )
            } else {
                widgetHostView.updateAppWidgetSize(
                    Bundle(),
                    listOf(
                        SizeF(
                            (width.toFloat()) / resources.displayMetrics.density,
                            (height.toFloat()) / resources.displayMetrics.density
                        )
                    )
                )
            }
            // Plain ViewGroup params suffice, since this view goes inside a WidgetHost rather than
            // into this layout.
            widgetHostView.layoutParams = android.view.ViewGroup.LayoutParams(width, height)
            postWidgetHost(itemInfo, widgetHostView)
        }
    }

    /**
     * Records the clear count now, and the posted block returns early if removeAllViews ran in
     * between. For example, posted at count 3, then a reload raises it to 4, so the stale holder
     * is never added.
     */
    private fun postWidgetHost(itemInfo: ItemInfo, widgetHostView: WidgetHostView) {
        val clear = clears
        post {
            if (clear != clears) return@post
            val widgetLayout = LayoutInflater.from(context).inflate(
                R.layout.widgethostholder, null, false
            ) as WidgetHost
            val layoutParams = LayoutParams(
                textWidth * itemInfo.spanX,
                cellHeight * itemInfo.spanY
            )
            layoutParams.topMargin = cellHeight * itemInfo.row
            layoutParams.leftMargin = textWidth * itemInfo.column
            addView(widgetLayout, layoutParams)
            widgetLayout.addView(widgetHostView)
            // The padding saved per widget id defaults to 0; toggleWidgetPadding writes it.
            val padding = LauncherState.prefs.getInt("WIDGETPADDING${itemInfo.widgetId}", 0)
            widgetLayout.setPadding(padding, padding, padding, padding)
            itemInfo.view = widgetLayout
            widgetLayout.tag = itemInfo
            // Only a host with no widget info gets a click listener, and that click goes to
            // onEmptyWidgetClick.
            if (widgetHostView.appWidgetInfo == null) {
                widgetLayout.setOnClickListener(WidgetClickListener())
            }
            widgetLayout.setOnLongClickListener(ItemLongClickListener())
            dragController!!.addItem(itemInfo, false, pageIndex)
        }
    }

    /**
     * Uses the same clamping and placeholder rules as addWidgetLater, but adds the holder at once
     * rather than posting it. placeItem calls this one.
     */
    private fun addWidget(itemInfo: ItemInfo) {
        if (itemInfo.widgetId == -1) {
            AppActions.deleteItem(itemInfo)
            return
        }
        // Clamp the widget span to the grid and persist the change
        val endColumn = itemInfo.column + itemInfo.spanX
        var needsUpdate = false
        if (endColumn > columnCount) {
            itemInfo.spanX = columnCount - itemInfo.column
            needsUpdate = true
        }
        val endRow = itemInfo.row + itemInfo.spanY
        if (endRow > rowCount) {
            itemInfo.spanY = rowCount - itemInfo.row
            needsUpdate = true
        }
        if (needsUpdate) {
            AppActions.updateItem(itemInfo)
        }
        val packageKey = itemInfo.packageKey!!
        if (HomeActivity.isInHiddenList(packageKey) &&
            !LauncherState.drawerOpen &&
            !LauncherState.prefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val placeholderView = LayoutInflater.from(context).inflate(
                R.layout.widghid_resize, null, false
            )
            val layoutParams = LayoutParams(
                textWidth * itemInfo.spanX,
                cellHeight * itemInfo.spanY
            )
            layoutParams.run {
                topMargin = cellHeight * itemInfo.row
                leftMargin = textWidth * itemInfo.column
            }
            addView(placeholderView, layoutParams)
            itemInfo.view = placeholderView
            placeholderView.tag = itemInfo
            placeholderView.setOnTouchListener(TouchWakeListener())
            placeholderView.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(itemInfo, false, pageIndex)
        } else {
            val widgetId = itemInfo.widgetId
            val widgetInfo = AUGApplication.widgetManager.getAppWidgetInfo(widgetId)
            val widgetHostView = AUGApplication.widgetHost.createView(
                context.applicationContext, widgetId, widgetInfo
            ) as WidgetHostView
            widgetHostView.setPadding(0, 0, 0, 0)
            val width = textWidth * itemInfo.spanX
            val height = cellHeight * itemInfo.spanY
            widgetHostView.setMinimumHeight(height)
            widgetHostView.setMinimumWidth(width)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val heightDp =
                    height / resources.displayMetrics.density
                val widthDp =
                    width / resources.displayMetrics.density
                widgetHostView.updateAppWidgetSize(
                    null, widthDp.toInt(), heightDp.toInt(), widthDp.toInt(), heightDp.toInt()
                )
            } else {
                widgetHostView.updateAppWidgetSize(
                    Bundle(),
                    listOf(
                        SizeF(
                            (width.toFloat()) / resources.displayMetrics.density,
                            (height.toFloat()) / resources.displayMetrics.density
                        )
                    )
                )
            }
            widgetHostView.layoutParams = android.view.ViewGroup.LayoutParams(width, height)
            val widgetLayout = LayoutInflater.from(context).inflate(
                R.layout.widgethostholder, null, false
            ) as WidgetHost
            val layoutParams = LayoutParams(width, height)
            layoutParams.topMargin = cellHeight * itemInfo.row
            layoutParams.leftMargin = textWidth * itemInfo.column
            addView(widgetLayout, layoutParams)
            widgetLayout.addView(widgetHostView)
            val padding = LauncherState.prefs.getInt("WIDGETPADDING${itemInfo.widgetId}", 0)
            widgetLayout.setPadding(padding, padding, padding, padding)
            itemInfo.view = widgetLayout
            widgetLayout.tag = itemInfo
            // Here the check uses the info fetched from the widget manager, whereas the posted
            // path checks the host view's appWidgetInfo.
            if (widgetInfo == null) {
                widgetLayout.setOnClickListener(WidgetClickListener())
            }
            widgetLayout.setOnLongClickListener(ItemLongClickListener())
            dragController!!.addItem(itemInfo, false, pageIndex)
        }
    }

    /**
     * Starts the drag with the tagged item and then notifies the listener. Returning true consumes
     * the long press, so no click follows it.
     */
    private inner class ItemLongClickListener(private val fromWidget: Boolean = false) :
        OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            dragController!!.startDrag(view.tag as ItemInfo)
            listener!!.onItemLongClick(view, fromWidget)
            return true
        }
    }

    private inner class ItemClickListener : OnClickListener {
        override fun onClick(view: View) {
            listener!!.onItemClick(view.tag as ItemInfo)
        }
    }

    /**
     * Returning false lets the view still receive click and long-click after the scale animation
     * starts.
     */
    private inner class ItemTouchListener : OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.startAnimation(touchAnimation)
                HomeActivity.setGestureActive(true)
            }
            return false
        }
    }

    /**
     * Marks a gesture as active without any animation; it is used on hidden-widget placeholders.
     */
    private inner class TouchWakeListener : OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setGestureActive(true)
            }
            return false
        }
    }

    /**
     * Reports a tap on a widget holder whose widget info was missing.
     */
    private inner class WidgetClickListener : OnClickListener {
        override fun onClick(view: View) {
            listener!!.onEmptyWidgetClick(view.tag as ItemInfo)
        }
    }

    /**
     * Re-reads settings and asks the controller to lay the page out again; no views are rebuilt.
     */
    fun refresh() {
        loadSettings()
        dragController!!.layoutPage(pageIndex)
    }

    /**
     * removeAllViews also clears the controller's items and bumps clears. The reload then runs
     * with isReload true, so forceTextMode is false.
     */
    fun reload() {
        loadSettings()
        removeAllViews()
        reloadItems(true)
    }

    private fun reloadItems(isReload: Boolean = false) {
        loadFromDatabase(isReload)
    }

    /**
     * Detaching first means placeItem's occupancy check no longer sees the item's own old view.
     */
    fun replaceItem(itemInfo: ItemInfo) {
        detachItem(itemInfo)
        placeItem(itemInfo)
    }

    /**
     * Removes the item from AppActions, the controller and this layout. It calls super.removeView
     * to skip the overridden removeView, which would call back here.
     */
    fun deleteItem(itemInfo: ItemInfo) {
        AppActions.deleteItem(itemInfo)
        dragController!!.removeItem(itemInfo, false, pageIndex)
        super.removeView(itemInfo.view)
    }

    fun detachItem(itemInfo: ItemInfo) {
        dragController!!.removeItem(itemInfo, false, pageIndex)
        super.removeView(itemInfo.view)
    }

    /**
     * Releases the widget id from the host and drops its saved padding preference before deleting
     * the item.
     */
    fun uninstallWidget(itemInfo: ItemInfo?) {
        if (itemInfo == null) {
            return
        }
        AUGApplication.widgetHost.deleteAppWidgetId(itemInfo.widgetId)
        LauncherState.prefs.edit().remove("WIDGETPADDING${itemInfo.widgetId}").apply()
        deleteItem(itemInfo)
        super.removeView(itemInfo.view)
    }

    /**
     * Does nothing if another item's top-left corner is on the same cell. For a folder, the icon
     * fields are cleared and the cached entry for packageKey is removed, so addPlainItem fetches a
     * fresh icon.
     */
    fun placeItem(itemInfo: ItemInfo) {
        if (hasItemAt(itemInfo)) {
            return
        }
        val className = itemInfo.className
        if (className == LauncherState.folderPackage) {
            itemInfo.defaultIcon = null
            DragDropIconCache().removeFromList(itemInfo.packageKey!!)
            itemInfo.icon = null
            addPlainItem(itemInfo)
        } else if (className!!.startsWith(LauncherState.bangMarker)) {
            addWidget(itemInfo)
        } else if (className.startsWith(LauncherState.plusMarker)) {
            addIntentItem(itemInfo)
        } else {
            prepareItem(itemInfo)
        }
    }

    /**
     * Bumping clears here is what cancels postWidgetHost blocks queued before the clear.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        clears++
        dragController!!.clearItems(false, pageIndex)
    }

    /**
     * Any generic removal of a child is treated as deleting its item, so every child passed here
     * must carry an ItemInfo tag.
     */
    override fun removeView(view: View) {
        deleteItem(view.tag as ItemInfo)
    }

    /**
     * Targets come from targetColumn and targetRow; for example, column 1 and row 2 at 70x70 cells
     * give left 70, top 140. An animated move starts from the current margins.
     */
    fun moveItem(itemInfo: ItemInfo, animate: Boolean, animateBack: Boolean) {
        val targetLeft = textWidth * itemInfo.targetColumn
        val targetTop = cellHeight * itemInfo.targetRow
        val view = itemInfo.view!!
        val layoutParams = view.layoutParams as LayoutParams
        if (animate) {
            animateMove(
                animateBack, view, layoutParams,
                layoutParams.leftMargin, layoutParams.topMargin,
                targetLeft, targetTop
            )
        } else {
            // Stops any running move so its later frames do not overwrite the target margins.
            view.clearAnimation()
            layoutParams.run {
                topMargin = targetTop
                leftMargin = targetLeft
            }
            view.layoutParams = layoutParams
        }
    }

    /**
     * Looks only at paddingTop: 0 switches to defaultPadding, and anything else goes to 0. The
     * value is saved per widget id, and both widget paths read it back.
     */
    fun toggleWidgetPadding(itemInfo: ItemInfo) {
        val viewGroup = itemInfo.view as ViewGroup
        val padding = if (viewGroup.paddingTop == 0) defaultPadding else 0
        viewGroup.setPadding(padding, padding, padding, padding)
        LauncherState.prefs.edit().putInt("WIDGETPADDING${itemInfo.widgetId}", padding).apply()
    }

    /**
     * The order matters. The controller and listener come first because loading calls
     * dragController.addItem, pageId must come from the tag before the query, and settings must be
     * read before the bounds checks. reloadItems defaults to isReload false, so the first load
     * forces text mode.
     */
    fun bind(dragDropController: HomeDragController, homeListener: HomeListener) {
        dragController = dragDropController
        listener = homeListener
        pageId = tag as Int
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_scale)
        settleAnimation = AnimationUtils.loadAnimation(context, R.anim.item_settle)
        loadSettings()
        reloadItems()
    }
}
