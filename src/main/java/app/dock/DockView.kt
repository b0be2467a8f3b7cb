/*
 * Shows the dock items of one page from the drag_drop_table rows as absolutely positioned children
 * on a one-row grid. attach() stores the drag controller and listener, reads the page id from the
 * view's tag, loads sizes from preferences, and then loads the rows. Each row goes by class name
 * to a folder, widget, shortcut or app path. That path builds a view, places it by cell index
 * times cell size, tags it with its ItemInfo and registers it with the drag controller. moveItem()
 * later repositions views, either at once or through SlideAnimation, and the listeners pass clicks
 * and long clicks on to HomeListener and the drag controller.
 */
package app.dock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.DragDropIconCache
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.launcher.WidgetHostView
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost
import layout.absolute.AbsoluteLayout

class DockView(context: Context) : AbsoluteLayout(context) {
    /**
     * loadDimensions() sets this to 1, so loadItems() shows only rows whose cellY is 0.
     */
    private var rowCount = 0
    private var columnCount = 0
    private var iconSize = 0
    private var textSize = 0
    private var textColor = 0
    private var cellHeight = 0
    private var cellWidth = 0
    /**
     * Copied from the view's tag in attach(); it filters the SQL query and is passed to every
     * drag-controller call.
     */
    private var pageId = 0
    private var dragController: HomeDragController? = null
    /**
     * One LayoutParams instance shared by the app_cell view of every icon added after it is set.
     * The first icon of a load sizes it to iconSize.
     */
    private var cachedLayoutParams: ViewGroup.LayoutParams? =
        null
    private var listener: HomeListener? = null
    /**
     * Started on touch-down of an icon.
     */
    private var enterAnimation: Animation? = null
    /**
     * Played when a slide ends at its target while a drag is running.
     */
    private var exitAnimation: Animation? = null
    private var packageManager: PackageManager? = null

    /**
     * 5dp converted to pixels and truncated, e.g. density 2.75 gives 13.75, which becomes 13.
     */
    private val gapPadding = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics
    ).toInt()

    init {
        isMotionEventSplittingEnabled = false
        // attach() casts the tag to Int as the page id, so the caller must store the page id in
        // the tag before calling attach(); otherwise -1 is used.
        tag = -1
    }

    /**
     * Fills app data through AppCache, then uses the app label as the shown label when the stored
     * title is null or equals bracketMarker.
     */
    private fun prepareItem(info: ItemInfo, iconCache: Boolean) {
        AppCache.INSTANCE.fillAppInfo(info, iconCache)
        var label: String? = info.getTitle()
        if (info.getTitle() == null || info.getTitle() == LauncherState.bracketMarker) {
            label = info.getAppLabel()
        }
        if (packageManager == null) packageManager = context.packageManager
        addIconView(info, label)
    }

    /**
     * Builds one icon cell and registers it. The margin is cell index times cell size, e.g. cellX
     * 3 with cellWidth 70 gives leftMargin 210.
     */
    private fun addIconView(info: ItemInfo, label: String?) {
        info.setLabel(label)
        val container = LayoutInflater.from(context)
            .inflate(R.layout.dock_item, null, false)
        val lp = LayoutParams(cellWidth, cellHeight)
        lp.topMargin = cellHeight * info.getCellY()
        lp.leftMargin = cellWidth * info.getCellX()
        addView(container, lp)
        val icon = container.findViewById<View>(R.id.app_cell)
        // Only the first icon after a reset copies and resizes the params; later icons reuse that
        // same object.
        if (cachedLayoutParams == null) {
            cachedLayoutParams = icon.layoutParams as ViewGroup.LayoutParams
            cachedLayoutParams!!.height = iconSize
            cachedLayoutParams!!.width = iconSize
        }
        icon.layoutParams = cachedLayoutParams
        val iv = icon.findViewById<View>(R.id.app_cell_img) as ImageView
        iv.setImageDrawable(info.getIcon())
        BadgeDrawables.showCount(iv, info.getPackageName(), "DOCK")
        LauncherState.dimIcon(iv, info)
        val textView = container.findViewById<TextView>(R.id.app_cell_text)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.setTextColor(textColor)
        textView.text = label
        container.tag = info
        // The touch listener returns false, so the click and long-click listeners below still
        // receive the gesture.
        container.setOnTouchListener(DockTouchListener())
        container.setOnClickListener(DockClickListener())
        container.setOnLongClickListener(DockLongClickListener())
        info.setView(container)
        // Registration comes last, after the view is set on info and tagged.
        dragController!!.addItem(info, true, pageId)
    }

    /**
     * Reads columns by position: 0 id, 1 page, 2 x, 3 y, 4 spanX, 5 spanY, 6 package, 7 class, 8
     * intent URI, 9 custom icon, 10 default icon, 11 title and 12 widget id. The table's column
     * order must match this list.
     */
    private fun loadItems(iconCache: Boolean) {
        // pageId is an Int, so only digits are interpolated into the query.
        val query = "SELECT * FROM drag_drop_table WHERE pageid=$pageId"
        val cursor = AppDatabase.getDatabase().rawQuery(query, null)
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        // Cleared so that the first icon of this load sizes the shared params with the current
        // iconSize.
        cachedLayoutParams = null
        while (cursor.moveToNext()) {
            val info = ItemInfo()
            info.setId(cursor.getInt(0))
            info.setPageId(cursor.getInt(1))
            info.setCellX(cursor.getInt(2))
            info.setCellY(cursor.getInt(3))
            // Target and origin cells both start at the stored cell.
            info.setTargetCellX(info.getCellX())
            info.setTargetCellY(info.getCellY())
            info.setOriginCellX(info.getCellX())
            info.setOriginCellY(info.getCellY())
            // items outside the dock grid are skipped
            if (info.getCellX() >= columnCount || info.getCellY() >= rowCount) {
                continue
            }
            info.setSpanX(cursor.getInt(4))
            info.setSpanY(cursor.getInt(5))
            info.setPackageName(cursor.getString(6))
            info.setClassName(cursor.getString(7))
            info.setIntentUri(cursor.getString(8))
            info.setCustomIcon(cursor.getBlob(9))
            info.setDefaultIcon(cursor.getBlob(10))
            val data = cursor.getString(11)
            info.setTitle(data)
            info.setLabel("")
            // Folders match exactly and are checked before the widget and shortcut prefixes. Any
            // other class name is treated as an app.
            if (info.getClassName() == LauncherState.folderPackage) {
                addFolderItem(info, !iconCache)
                continue
            }
            if (info.getClassName()!!.startsWith(LauncherState.bangMarker)) {
                info.setAppWidgetId(cursor.getInt(12))
                placeWidget(info)
                continue
            }
            if (info.getClassName()!!.startsWith(LauncherState.plusMarker)) {
                addShortcutItem(info)
                continue
            }
            // The icon-cache flag is inverted here and for folders above: attach() passes true to the
            // fill calls, and reloadLayout() passes false.
            prepareItem(info, !iconCache)
        }
        cursor.close()
        // Released once loading ends; prepareItem() fetches it again on its next use.
        packageManager = null
    }

    /**
     * A folder whose icon cannot be filled has its row deleted and gets no view.
     */
    private fun addFolderItem(info: ItemInfo, iconCache: Boolean) {
        AppCache.INSTANCE.fillAppIcon(info, iconCache)
        if (info.getIcon() == null) {
            AppActions.deleteItem(info)
        } else  addIconView(info, info.getTitle())
    }

    /**
     * Uses the custom icon when it is non-empty, else the default icon. An undecodable icon or an
     * unparsable intent URI deletes the row.
     */
    private fun addShortcutItem(info: ItemInfo) {
        val icon = if (info.getCustomIcon() != null && !info.getCustomIcon()!!.isEmpty())
            ThemeHelper.bytesToDrawable(context, info.getCustomIcon())
        else
            ThemeHelper.bytesToDrawable(context, info.getDefaultIcon())
        info.setIcon(icon)
        if (info.getIcon() == null) {
            AppActions.deleteItem(info)
            return
        }
        try {
            info.setIntent(Intent.parseUri(info.getIntentUri(), 0))
        } catch (e: Exception) {
            AppActions.deleteItem(info)
            return
        }
        addIconView(info, info.getTitle())
    }

    /**
     * Used by openItem(). The widget host is attached and registered at once here, while
     * placeWidget() defers that step.
     */
    private fun placeHostedWidget(info: ItemInfo) {
        // Trims the span so the widget ends at the last column, e.g. cellX 3 with spanX 4 and 5
        // columns gives spanX 2. The new span is saved.
        if (info.getCellX() + info.getSpanX() > columnCount) {
            info.setSpanX(columnCount - info.getCellX())
            AppActions.updateItem(info)
        }
        val packageKey = info.getPackageName()
        // hidden widgets get a placeholder instead of the real widget
        if (HomeActivity.isInHiddenList(packageKey!!) && !LauncherState.drawerOpen && !LauncherState.prefs.getBoolean(
                "HIDEDSHOWWIDGET",
                false
            )
        ) {
            // The placeholder is shown only when the package is hidden, the drawer is closed and
            // HIDEDSHOWWIDGET is false.
            val container = LayoutInflater.from(context)
                .inflate(R.layout.empty_widget, null, false)
            val width = cellWidth * info.getSpanX()
            val height = cellHeight * info.getSpanY()
            val params = LayoutParams(width, height)
            params.topMargin = cellHeight * info.getCellY()
            params.leftMargin = cellWidth * info.getCellX()
            addView(container, params)
            info.setView(container)
            container.tag = info
            // The true flag tells the listener that the long click came from a placeholder widget.
            container.setOnLongClickListener(DockLongClickListener(true))
        } else {
            // The widget info may be null. In that case, clicks on the host go to
            // onEmptyWidgetClick.
            val widgetInfo = AUGApplication.widgetManager.getAppWidgetInfo(info.getAppWidgetId())
            val hostedWidget = AUGApplication.widgetHost.createView(
                context.applicationContext, info.getAppWidgetId(), widgetInfo
            ) as WidgetHostView
            hostedWidget.setAppWidget(info.getAppWidgetId(), widgetInfo)
            hostedWidget.setPadding(0, 0, 0, 0)
            val width = cellWidth * info.getSpanX()
            val height = cellHeight * info.getSpanY()
            hostedWidget.minimumHeight = height
            hostedWidget.minimumWidth = width
            val parent = LayoutInflater.from(context).inflate(
                R.layout.widget_host, null, false
            ) as WidgetHost

            // API 31 and later take a float dp size list. Older versions take int dp values, with
            // min equal to max. For example, 140px at density 2 gives 70dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val widthdp = width / resources.displayMetrics.density
                val heightdp = height / resources.displayMetrics.density
                hostedWidget.updateAppWidgetSize(
                    Bundle(),
                    listOf(SizeF(widthdp, heightdp))
                )
            } else {
                val widthdp = (width / resources.displayMetrics.density).toInt()
                val heightdp = (height / resources.displayMetrics.density).toInt()
                hostedWidget.updateAppWidgetSize(null, widthdp, heightdp, widthdp, heightdp)
            }

            hostedWidget.layoutParams = ViewGroup.LayoutParams(width, height)
            val params = LayoutParams(width, height)
            params.topMargin = cellHeight * info.getCellY()
            params.leftMargin = cellWidth * info.getCellX()
            addView(parent, params)
            parent.addView(hostedWidget)
            // Per-widget padding is keyed by the widget id and defaults to 0.
            // toggleWidgetPadding() writes it.
            val padding = LauncherState.prefs.getInt("WIDGETPADDING" + info.getAppWidgetId(), 0)
            parent.setPadding(padding, padding, padding, padding)
            parent.tag = info
            if (widgetInfo == null) parent.setOnClickListener(
                EmptyWidgetClickListener()
            )
            parent.setOnLongClickListener(DockLongClickListener())
            info.setView(parent)
        }
        // Runs for both the placeholder and the real widget.
        dragController!!.addItem(info, true, pageId)
    }


    /**
     * Used by loadItems(). The placeholder is registered at once, while the real widget is sized
     * now but attached later by postAddWidgetHost().
     */
    private fun placeWidget(info: ItemInfo) {
        if (info.getCellX() + info.getSpanX() > columnCount) {
            info.setSpanX(columnCount - info.getCellX())
            AppActions.updateItem(info)
        }
        val packageKey = info.getPackageName()
        if (HomeActivity.isInHiddenList(packageKey!!) && !LauncherState.drawerOpen && !LauncherState.prefs.getBoolean(
                "HIDEDSHOWWIDGET",
                false
            )
        ) {
            val container = LayoutInflater.from(context)
                .inflate(R.layout.empty_widget, null, false)
            val width = cellWidth * info.getSpanX()
            val height = cellHeight * info.getSpanY()
            val params = LayoutParams(width, height)
            params.topMargin = cellHeight * info.getCellY()
            params.leftMargin = cellWidth * info.getCellX()
            addView(container, params)
            info.setView(container)
            container.tag = info
            container.setOnLongClickListener(DockLongClickListener(true))
            dragController!!.addItem(info, true, pageId)
            return
        }
        val widgetInfo = AUGApplication.widgetManager.getAppWidgetInfo(info.getAppWidgetId())
        val hostedWidget = AUGApplication.widgetHost.createView(
            context.applicationContext, info.getAppWidgetId(), widgetInfo
        ) as WidgetHostView
        hostedWidget.setAppWidget(info.getAppWidgetId(), widgetInfo)
        hostedWidget.setPadding(0, 0, 0, 0)
        val width = cellWidth * info.getSpanX()
        val height = cellHeight * info.getSpanY()
        hostedWidget.minimumHeight = height
        hostedWidget.minimumWidth = width


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val widthdp = width / resources.displayMetrics.density
            val heightdp = height / resources.displayMetrics.density
            hostedWidget.updateAppWidgetSize(
                Bundle(),
                listOf(SizeF(widthdp, heightdp))
            )
        } else {
            val widthdp = (width / resources.displayMetrics.density).toInt()
            val heightdp = (height / resources.displayMetrics.density).toInt()
            hostedWidget.updateAppWidgetSize(null, widthdp, heightdp, widthdp, heightdp)
        }



        hostedWidget.layoutParams = ViewGroup.LayoutParams(width, height)
        // The host view and the registration are deferred to the view's message queue.
        postAddWidgetHost(info, hostedWidget)
    }

    /**
     * The runnable reads span and cell from info when it runs, so changes made in between are
     * used. It checks the widget's own appWidgetInfo to decide whether to add the empty-widget
     * click.
     */
    private fun postAddWidgetHost(info: ItemInfo, hostedWidget: WidgetHostView) {
        post {
            val parent = LayoutInflater.from(context).inflate(
                R.layout.widget_host, null, false
            ) as WidgetHost
            val width = cellWidth * info.getSpanX()
            val height = cellHeight * info.getSpanY()
            val params = LayoutParams(width, height)
            params.topMargin = cellHeight * info.getCellY()
            params.leftMargin = cellWidth * info.getCellX()
            addView(parent, params)
            parent.addView(hostedWidget)
            val padding = LauncherState.prefs.getInt("WIDGETPADDING" + info.getAppWidgetId(), 0)
            parent.setPadding(padding, padding, padding, padding)
            parent.tag = info
            if (hostedWidget.appWidgetInfo == null) parent.setOnClickListener(
                EmptyWidgetClickListener()
            )
            parent.setOnLongClickListener(DockLongClickListener())
            info.setView(parent)
            dragController!!.addItem(info, true, pageId)
        }
    }

    /**
     * Animates the view's margins from (left, top) to (x, y) over 200ms. The end listener may then
     * play the exit animation.
     */
    private fun slideTo(
        animate: Boolean,
        view: View,
        layoutParams: LayoutParams,
        left: Int,
        top: Int,
        x: Int,
        y: Int
    ) {
        val slideAnimation = SlideAnimation(
            layoutParams, top, y - top, left, x - left, view
        )
        slideAnimation.duration = 200
        slideAnimation.setAnimationListener(
            AnimationEndListener(
                animate, this, layoutParams, x, y, view
            )
        )
        view.startAnimation(slideAnimation)
    }

    /**
     * Values are used directly as pixels. cellHeight is the icon size plus the text height, e.g.
     * 50 + 20 = 70 with the defaults.
     */
    private fun loadDimensions() {
        rowCount = 1
        columnCount = LauncherState.prefs.getInt("DOCKITEMSNO", 5)
        iconSize = LauncherState.prefs.getInt("DOCKIMGHEIGHT", 50)
        textSize = LauncherState.prefs.getInt("DOCKTXTSIZE", 10)
        textColor = LauncherState.prefs.getInt("DOCKTXTCLR", Color.WHITE)
        cellWidth = LauncherState.prefs.getInt("DOCKTXTWIDTH", 70)
        cellHeight = iconSize + LauncherState.prefs.getInt("DOCKTXTHEIGHT", 20)
    }

    /**
     * Animations are loaded before the items, since touch listeners and slide endings use them.
     */
    private fun initAnimations(iconCache: Boolean) {
        enterAnimation = AnimationUtils.loadAnimation(context, R.anim.icon_enter)
        exitAnimation = AnimationUtils.loadAnimation(context, R.anim.icon_exit)
        loadItems(iconCache)
    }

    /**
     * Removes the row, unregisters the item and then removes the view through super, so the
     * overridden removeView() is not entered again.
     */
    fun deleteItem(info: ItemInfo) {
        AppActions.deleteItem(info)
        dragController!!.removeItem(info, true, pageId)
        super.removeView(info.getView())
    }

    /**
     * Same as deleteItem() but keeps the table row, so the item can be placed again.
     */
    fun detachItem(info: ItemInfo) {
        dragController!!.removeItem(info, true, pageId)
        super.removeView(info.getView())
    }

    /**
     * Null is ignored. This frees the widget id and removes its padding preference before deleting
     * the item itself.
     */
    fun deleteWidgetItem(info: ItemInfo?) {
        if (info == null) return
        AUGApplication.widgetHost.deleteAppWidgetId(info.getAppWidgetId())
        val prefs = LauncherState.prefs
        prefs.edit().remove("WIDGETPADDING" + info.getAppWidgetId()).apply()
        deleteItem(info)
        super.removeView(info.getView())
    }

    /**
     * Builds a view again for an item already held in memory. For a folder, it clears the custom
     * icon, the icon-cache entry and the icon, so addFolderItem() rebuilds the icon with the cache
     * flag false.
     */
    fun openItem(info: ItemInfo) {
        if (info.getClassName() == LauncherState.folderPackage) {
            info.setCustomIcon(null)
            val icacge = DragDropIconCache()
            icacge.removeFromList(info.getPackageName()!!)
            info.setIcon(null)
            addFolderItem(info, false)
            // The rebuilt icon is the folder's stored icon again, which its next move writes back.
            info.getIcon()?.let { info.setCustomIcon(ThemeHelper.drawableToPng(it)) }
        } else if (info.getClassName()!!.startsWith(LauncherState.bangMarker))
            placeHostedWidget(info)
        else if (info.getClassName()!!.startsWith(LauncherState.plusMarker))
            addShortcutItem(info)
        else
            prepareItem(info, false)
    }

    /**
     * Any removeView() call on the dock also deletes the item's row, and the view's tag must be an
     * ItemInfo.
     */
    override fun removeView(view: View) {
        deleteItem(view.tag as ItemInfo)
    }

    override fun removeAllViews() {
        super.removeAllViews()
        // Clears the controller's entries for this page to match the now empty layout.
        dragController!!.clearItems(true, pageId)
    }

    /**
     * Converts target cells to pixels, e.g. targetCellX 2 with cellWidth 70 gives x 140.
     */
    fun moveItem(info: ItemInfo, animate: Boolean, showExitAnimation: Boolean) {
        val x = cellWidth * info.getTargetCellX()
        val y = cellHeight * info.getTargetCellY()
        val view = info.getView()
        val params = view!!.layoutParams as LayoutParams
        if (animate) slideTo(showExitAnimation, view, params, params.leftMargin, params.topMargin, x, y)
        else {
            // Stops any slide still running, since its next frame would overwrite the margins set
            // here.
            view.clearAnimation()
            params.topMargin = y
            params.leftMargin = x
            view.layoutParams = params
        }
    }

    fun toggleWidgetPadding(info: ItemInfo) {
        val view = info.getView() as WidgetHost
        // Switches between 0 and gapPadding based on the current top padding, and saves the choice
        // for the next load.
        val padding = if (view.paddingTop == 0) gapPadding else 0
        view.setPadding(padding, padding, padding, padding)
        LauncherState.prefs.edit().putInt("WIDGETPADDING" + info.getAppWidgetId(), padding).apply()
    }

    /**
     * The controller and listener must be set before the items load, because every add path calls
     * dragController and listener with !!.
     */
    fun attach(controller: HomeDragController, listener: HomeListener) {
        dragController = controller
        this.listener = listener
        pageId = tag as Int
        loadDimensions()
        initAnimations(false)
    }

    /**
     * removeAllViews() also clears the controller's entries before the items are loaded again. The
     * true flag becomes false at the fill calls.
     */
    fun reloadLayout() {
        loadDimensions()
        removeAllViews()
        initAnimations(true)
    }

    /**
     * Detaches the item without deleting its row, then builds its view again from its current
     * fields.
     */
    fun reinsertItem(info: ItemInfo) {
        detachItem(info)
        openItem(info)
    }

    private inner class EmptyWidgetClickListener : OnClickListener {
        override fun onClick(v: View) {
            listener!!.onEmptyWidgetClick(v.tag as ItemInfo)
        }
    }

    /**
     * Starts the drag on the tapped item, then notifies the listener. Returning true consumes the
     * long click.
     */
    private inner class DockLongClickListener(internal var fromWidget: Boolean = false) :
        OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            dragController!!.startDrag(view.tag as ItemInfo)
            listener!!.onItemLongClick(view, fromWidget)
            return true
        }
    }

    private inner class DockClickListener : OnClickListener {
        override fun onClick(v: View) {
            listener!!.onItemClick(v.tag as ItemInfo)
        }
    }

    /**
     * On touch-down it marks a gesture as active and plays the enter animation. Returning false
     * lets click handling go on.
     */
    private inner class DockTouchListener : View.OnTouchListener {
        override fun onTouch(
            v: View,
            event: MotionEvent
        ): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setGestureActive(true)
                v.startAnimation(enterAnimation)
            }
            return false
        }
    }

    /**
     * Interpolates the margins linearly by the animation factor. For example, fromLeft 70, deltaX
     * 140 and factor 0.5 give a leftMargin of 140, with the product truncated to Int.
     */
    private class SlideAnimation(
        var layoutParams: LayoutParams,
        var fromTop: Int,
        var deltaY: Int,
        var fromLeft: Int,
        var deltaX: Int,
        var target: View
    ) :
        Animation() {
        override fun applyTransformation(
            factor: Float,
            transformation: Transformation
        ) {
            layoutParams.topMargin = fromTop + (deltaY * factor).toInt()
            layoutParams.leftMargin = fromLeft + (deltaX * factor).toInt()
            target.layoutParams = layoutParams
        }
    }

    /**
     * After a slide it plays the dock's exit animation only when animate is set, a drag is running
     * and the margins reached the target exactly.
     */
    private class AnimationEndListener(
        var animate: Boolean,
        var dock: DockView?,
        var params: LayoutParams,
        var toX: Int,
        var toY: Int,
        var view: View?
    ) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            if (animate && dock!!.dragController!!.isDragging)
                if (params.leftMargin == toX && params.topMargin == toY) view!!.startAnimation(dock!!.exitAnimation)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
