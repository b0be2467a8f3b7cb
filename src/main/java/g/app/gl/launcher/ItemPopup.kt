/*
 * Builds and places the long-press popups for launcher items: showDragPopup for drawer and folder
 * entries, and showItemPopup for home items. Each show method inflates a themed layout, adds it
 * full-size to host, and positions its container and arrow by margins around the anchor rectangle.
 * Both store the view in popupView and set the popup-open and drag-in-progress flags on
 * homeActivity. When animation is on, they also leave the exit animation resource in the view's
 * tag. animateOut reads that tag, fades the popup out and calls dismiss at the end; dismiss resets
 * the flags and removes the view.
 */
package g.app.gl.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.dock.ItemInfo
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost

/**
 * screenWidth and screenHeight are the pixel bounds the popup's margins are clamped to; host is
 * the layout the popup is added to and removed from.
 */
class ItemPopup(
    private val context: Context,
    private val host: RelativeLayout,
    private val homeActivity: HomeActivity,
    private val screenWidth: Int,
    private val screenHeight: Int
) {
    /**
     * Holds the popup currently attached to host, or null when there is none; each show method
     * replaces it and dismiss clears it.
     */
    private var popupView: ViewGroup? = null
    /**
     * Copied from the launcher setting at each show call. When it is false no exit animation
     * resource is stored in the tag, so animateOut must skip straight to dismiss.
     */
    private var animateEnabled = true

    fun animateOut() {
        if (!animateEnabled) {
            dismiss()
            return
        }
        
        try {
            // While the menu is open the call does nothing and the popup stays in place; it also
            // does nothing when homeActivity reports no popup shown.
            if (homeActivity.isMenuOpen()) return
            
            if (homeActivity.isPopupShown()) {
                popupView?.let { view ->
                    homeActivity.setPopupClosing(true)
                    view.isEnabled = false
                    
                    // The tag holds the exit animation chosen by the show method: fade_out_top
                    // when the popup sits below the anchor, fade_out otherwise. It is only set
                    // when animateEnabled was true, and that is also the only way to reach this
                    // line.
                    val animRes = view.tag as Int
                    val animation = AnimationUtils.loadAnimation(homeActivity, animRes)
                    
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        // The view is removed only once the fade-out ends, so it stays visible for
                        // the whole animation.
                        override fun onAnimationEnd(animation: Animation) {
                            dismiss()
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    
                    view.findViewById<View>(R.id.popupFrame).startAnimation(animation)
                }
            }
        } catch (e: Exception) {
            // On any failure, such as a missing tag or frame, both flags are reset so the home
            // does not stay in a closing state, though the view itself is left attached.
            ErrorLogger.log(e)
            homeActivity.setPopupClosing(false)
            homeActivity.setPopupOpen(false)
        }
    }

    fun dismiss() {
        // Flags are cleared before removal, so they are reset even if removeView throws, and that
        // failure is ignored. Clearing popupView makes a later animateOut find nothing to animate.
        homeActivity.setPopupClosing(false)
        homeActivity.setPopupOpen(false)
        
        try {
            host.removeView(popupView)
        } catch (ignored: Exception) {
        }
        
        popupView = null
    }

    /**
     * location selects the actions: "dragLayout" for the drawer, or "drawerfolder" and
     * "homefolder" for folder contents. Any other value keeps the layout's default visibility,
     * apart from the share and badge handling below.
     */
    fun showDragPopup(location: String, anchorRect: Rect, appDetail: AppDetail) {
        val launcher = LauncherState.instance
        val theme = launcher.prefs.getInt("THEME", 0)
        val isLightTheme = theme == 0
        
        animateEnabled = launcher.isAnimationEnabled()
        
        val layoutRes = if (isLightTheme) R.layout.drag_popup_dark else R.layout.drag_popup_light
        popupView = LayoutInflater.from(context).inflate(layoutRes, null, false) as ViewGroup
        
        // The popup covers the whole host, and the container is placed by margins.
        host.addView(popupView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        
        // An entry whose package equals the launcher's folder package is a folder, which never
        // gets a badge; in the drawer and in special folders it also loses share.
        val isFolder = appDetail.getPackageName() == launcher.folderPackage
        // showEdit and showHide track only rows made visible here, because they also set the
        // height used for placement below.
        var showEdit = false
        var showHide = false
        
        when (location) {
            "dragLayout" -> {
                popupView!!.findViewById<View>(R.id.dragRemove).visibility = View.GONE
                if (isFolder) {
                    popupView!!.findViewById<View>(R.id.dragShare).visibility = View.GONE
                } else {
                    showEdit = true
                    // The drawer's hide action is one more row here.
                    showHide = true
                    popupView!!.findViewById<View>(R.id.dragHide).visibility = View.VISIBLE
                }
            }
            "drawerfolder", "homefolder" -> {
                // currentFolder must be non-null here or the !! throws. Ordinary folders keep the
                // remove row and add edit; special folders lose remove and are handled like the
                // drawer for share and edit.
                if (!HomeActivity.isSpecialFolderId(launcher.currentFolder!!)) {
                    showEdit = true
                } else {
                    popupView!!.findViewById<View>(R.id.dragRemove).visibility = View.GONE
                    if (isFolder) {
                        popupView!!.findViewById<View>(R.id.dragShare).visibility = View.GONE
                    } else {
                        showEdit = true
                    }
                }
            }
        }
        
        if (showEdit) {
            popupView!!.findViewById<View>(R.id.dragEdit).visibility = View.VISIBLE
        }
        
        // Packages whose name starts with plusMarker never offer share, whatever the location;
        // getPackageName must be non-null here.
        val hideShare = appDetail.getPackageName()!!.startsWith(launcher.plusMarker)
        if (hideShare) {
            popupView!!.findViewById<View>(R.id.dragShare).visibility = View.GONE
        }
        
        // The badge row appears only for non-folders whose badge key is allowed and whose unread
        // count is above zero, and its text is formatted with that count.
        val showBadge = if (!isFolder && UnreadCountStore.isUnreadCountAllowed(appDetail.getBadgeKey()) && UnreadCountStore.getUnreadCount(appDetail.getBadgeKey()) > 0) {
            popupView!!.findViewById<Button>(R.id.badge).apply {
                visibility = View.VISIBLE
                text = context.getString(R.string.popup_badge, UnreadCountStore.getUnreadCount(appDetail.getBadgeKey()))
            }
            true
        } else {
            false
        }
        
        val container = popupView!!.findViewById<LinearLayout>(R.id.dragContainer)
        val layoutParams = container.layoutParams as RelativeLayout.LayoutParams
        
        val centerX = anchorRect.centerX()
        // Height in dp follows the visible rows: 89 with edit, 47 without, plus 42 each for badge
        // and hide. For example, a drawer app with unread items gets 89 + 42 + 42 = 173 dp.
        var heightDp = if (showEdit) 89 else 47
        if (showBadge) heightDp += 42
        if (showHide) heightDp += 42
        
        val height = HomeActivity.dpToPx(heightDp)
        val width = HomeActivity.dpToPx(200)
        val shareWidth = HomeActivity.dpToPx(100)
        val centerY = anchorRect.top + anchorRect.height() / 2
        val offset = HomeActivity.dpToPx(10)
        
        // The popup goes below the anchor when its height plus the status bar height exceeds the
        // anchor's vertical centre, that is, when there is no room above it.
        val showBelow = (height + HomeActivity.getBarHeight()) > centerY
        var leftMargin: Int
        var arrowMargin: Int
        
        val margin = HomeActivity.dpToPx(24)
        // Left of screen centre, the box starts margin px left of the anchor centre, clamped at 0.
        // Right of centre, it ends margin px right of it, clamped to the right edge. Exactly at
        // centre, it is centred using half the width. Say centerX is 40 and margin is 72: leftMost
        // is -32 and is clamped to 0, and the arrow sits 40 px in, minus dpToPx(6), so it still
        // points at the anchor.
        if (centerX < screenWidth / 2) {
            var leftMost = centerX - margin
            if (leftMost < 0) leftMost = 0
            leftMargin = leftMost
            arrowMargin = centerX - leftMost - HomeActivity.dpToPx(6)
        } else if (centerX == screenWidth / 2) {
            leftMargin = centerX - shareWidth
            arrowMargin = shareWidth - HomeActivity.dpToPx(6)
        } else {
            leftMargin = centerX + margin - width
            if (leftMargin > screenWidth - width) leftMargin = screenWidth - width
            arrowMargin = centerX - leftMargin - HomeActivity.dpToPx(6)
        }
        
        var topMargin: Int
        // Below the anchor, the box overlaps the anchor's bottom by offset and is pushed up so it
        // ends above the navigation bar. Above the anchor, it overlaps the anchor's top by offset
        // and is pushed down so it never starts inside the status bar area.
        if (showBelow) {
            topMargin = anchorRect.bottom - offset
            val maxTop = screenHeight - height - HomeActivity.getNavHeight()
            if (topMargin >= maxTop) {
                topMargin = maxTop
            }
        } else {
            topMargin = anchorRect.top - height + offset
            val barHeight = HomeActivity.getBarHeight()
            if (topMargin <= barHeight) {
                topMargin = barHeight
            }
        }
        
        layoutParams.setMargins(leftMargin, topMargin, 0, 0)
        container.layoutParams = layoutParams
        
        // Only the arrow matching the chosen side is shown, shifted by arrowMargin inside the
        // container.
        val arrowRes = if (showBelow) R.id.dragArrowBottom else R.id.dragArrowTop
        val arrow = popupView!!.findViewById<View>(arrowRes)
        arrow.visibility = View.VISIBLE
        
        val arrowParams = arrow.layoutParams as LinearLayout.LayoutParams
        arrowParams.leftMargin = arrowMargin
        arrow.layoutParams = arrowParams
        
        if (animateEnabled) {
            // The exit animation stored in the tag for animateOut matches the entry direction: the
            // top and bottom variants when below, plain fades otherwise.
            popupView!!.tag = if (showBelow) R.anim.fade_out_top else R.anim.fade_out
            val animRes = if (showBelow) R.anim.fade_in_bottom else R.anim.fade_in
            popupView!!.findViewById<View>(R.id.popupFrame).startAnimation(
                AnimationUtils.loadAnimation(context, animRes)
            )
        }
        
        // Listeners go on all four actions, including rows left hidden; a GONE row receives no
        // clicks.
        popupView!!.findViewById<View>(R.id.dragEdit).setOnClickListener { homeActivity.editApp(appDetail) }
        popupView!!.findViewById<View>(R.id.dragShare).setOnClickListener { homeActivity.shareApp(appDetail) }
        popupView!!.findViewById<View>(R.id.dragHide).setOnClickListener { homeActivity.hideApp(appDetail) }
        popupView!!.findViewById<View>(R.id.dragRemove).setOnClickListener { homeActivity.removeFromFolder(appDetail) }
        
        // Set after the view is fully placed. dismiss() clears the gesture flag; the drag flag stays
        // for the drag the long press began, which the home ends.
        homeActivity.setPopupOpen(true)
        homeActivity.setDragInProgress(true)
    }

    /**
     * Popup for a home item, with placement and animation following the same rules as
     * showDragPopup in a smaller box.
     */
    fun showItemPopup(anchorRect: Rect, item: ItemInfo) {
        val launcher = LauncherState.instance
        val theme = launcher.prefs.getInt("THEME", 0)
        val isLightTheme = theme == 0
        
        animateEnabled = launcher.isAnimationEnabled()
        
        val layoutRes = if (isLightTheme) R.layout.item_popup_dark else R.layout.item_popup_light
        popupView = LayoutInflater.from(context).inflate(layoutRes, null, false) as ViewGroup
        
        host.addView(popupView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        
        val widget1x1 = popupView!!.findViewById<Button>(R.id.option_widget_1x1)
        val appInfoButton = popupView!!.findViewById<Button>(R.id.remove)
        val moveButton = popupView!!.findViewById<Button>(R.id.edit)
        val removeButton = popupView!!.findViewById<Button>(R.id.share)
        val editButton = popupView!!.findViewById<Button>(R.id.info)
        
        // The launcher's own package gets no app info button.
        val isOwnApp = item.getPackageName() == context.packageName
        if (isOwnApp) {
            appInfoButton.visibility = View.GONE
        } else {
            appInfoButton.setOnClickListener { onAppInfoClick(this, item, it) }
        }
        
        // The widget is looked up only on API 28 and above, and only when the item's view is a
        // WidgetHost; its first child is taken as the hosted widget.
        val widget = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val view = item.getView()
            if (view is WidgetHost) view.getChildAt(0) else null
        } else {
            null
        }
        
        var providerInfo: AppWidgetProviderInfo? = null
        var hasWidget = false
        if (widget is WidgetHostView) {
            providerInfo = widget.getAppWidgetInfo()
            hasWidget = true
        }
        
        // The widget option needs a WidgetHostView with provider info whose widgetFeatures equals
        // 1; otherwise it stays hidden.
        val show1x1 = if (hasWidget && providerInfo != null && providerInfo.widgetFeatures == 1) {
            widget1x1.visibility = View.VISIBLE
            widget1x1.setOnClickListener { onWidgetOptionClick(this, item, widget as WidgetHostView, it) }
            true
        } else {
            false
        }
        
        moveButton.setOnClickListener { onMoveClick(this, item, it) }
        removeButton.setOnClickListener { onRemoveClick(this, item, it) }
        editButton.setOnClickListener { onEditClick(this, item, it) }
        
        // Calculate height based on visible buttons
        val baseHeight = if (isOwnApp) 149 else 197
        val extraHeight = if (show1x1) 48 else 2
        val height = HomeActivity.dpToPx(baseHeight + extraHeight)
        val centerX = anchorRect.centerX()
        // shareWidth is about half of width and is used to centre the box when the anchor sits
        // exactly at screen centre.
        val shareWidth = HomeActivity.dpToPx(57)
        val width = HomeActivity.dpToPx(115)
        val centerY = anchorRect.top + anchorRect.height() / 2
        val offset = HomeActivity.dpToPx(10)
        
        val container = popupView!!.findViewById<LinearLayout>(R.id.itemContainer)
        val layoutParams = container.layoutParams as RelativeLayout.LayoutParams
        
        // Same below/above test, horizontal rules and clamping as in showDragPopup, using this
        // popup's height and width.
        val showBelow = (height + HomeActivity.getBarHeight()) > centerY
        val margin = HomeActivity.dpToPx(24)
        var leftMargin: Int
        var arrowMargin: Int
        
        if (centerX < screenWidth / 2) {
            var leftMost = centerX - margin
            if (leftMost < 0) leftMost = 0
            leftMargin = leftMost
            arrowMargin = centerX - leftMost - HomeActivity.dpToPx(6)
        } else if (centerX == screenWidth / 2) {
            arrowMargin = shareWidth - HomeActivity.dpToPx(6)
            leftMargin = centerX - shareWidth
        } else {
            leftMargin = centerX + margin - width
            if (leftMargin > screenWidth - width) leftMargin = screenWidth - width
            arrowMargin = centerX - leftMargin - HomeActivity.dpToPx(6)
        }
        
        var topMargin: Int
        if (showBelow) {
            topMargin = anchorRect.bottom - offset
            val maxTop = screenHeight - height - HomeActivity.getNavHeight()
            if (topMargin >= maxTop) {
                topMargin = maxTop
            }
        } else {
            topMargin = anchorRect.top - height + offset
            val barHeight = HomeActivity.getBarHeight()
            if (topMargin <= barHeight) {
                topMargin = barHeight
            }
        }
        
        layoutParams.setMargins(leftMargin, topMargin, 0, 0)
        container.layoutParams = layoutParams
        
        val arrowRes = if (showBelow) R.id.itemArrowBottom else R.id.itemArrowTop
        val arrow = popupView!!.findViewById<View>(arrowRes)
        arrow.visibility = View.VISIBLE
        
        val arrowParams = arrow.layoutParams as LinearLayout.LayoutParams
        arrowParams.leftMargin = arrowMargin
        arrow.layoutParams = arrowParams
        
        if (animateEnabled) {
            popupView!!.tag = if (showBelow) R.anim.fade_out_top else R.anim.fade_out
            val animRes = if (showBelow) R.anim.fade_in_bottom else R.anim.fade_in
            popupView!!.findViewById<View>(R.id.popupFrame).startAnimation(
                AnimationUtils.loadAnimation(homeActivity, animRes)
            )
        }
        
        // Flags are set only after the view is added and placed, as in showDragPopup.
        homeActivity.setPopupOpen(true)
        homeActivity.setDragInProgress(true)
    }

    companion object {
        /**
         * Handlers live in the companion object, so they take the popup explicitly and reach its
         * private homeActivity through it.
         */
        private fun onAppInfoClick(popup: ItemPopup, item: ItemInfo, view: View) {
            // Only app info dismisses the popup. The other handlers leave it open.
            popup.dismiss()
            LauncherState.openDragItemDetails(item)
        }
        
        private fun onWidgetOptionClick(popup: ItemPopup, item: ItemInfo, widgetHost: View, view: View) {
            // widgetHost is the WidgetHostView that was checked when the option was shown, so the
            // cast holds.
            popup.homeActivity.configureWidget(item, widgetHost as WidgetHostView)
        }
        
        private fun onMoveClick(popup: ItemPopup, item: ItemInfo, view: View) {
            popup.homeActivity.moveItem(item)
        }
        
        private fun onRemoveClick(popup: ItemPopup, item: ItemInfo, view: View) {
            popup.homeActivity.removeItem(item)
        }
        
        private fun onEditClick(popup: ItemPopup, item: ItemInfo, view: View) {
            popup.homeActivity.showItemEditor(item)
        }
    }
}
