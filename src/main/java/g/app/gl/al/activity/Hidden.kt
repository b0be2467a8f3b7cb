/*
 * Shows the hidden apps in a grid behind an optional PIN or pattern lock, and when started with
 * the TOHIDE extra it moves the apps queued in LauncherState.recentApps into the hide table
 * instead. onCreate reads the passwordhide row and routeStart sends control either to the hide
 * path (unlockOrShow, then hideQueuedApps) or to the browse path (initViews, refreshGrid, then the
 * lock overlay). In browse mode a long press starts a selection, and the selection bar unhides,
 * uninstalls or opens details for the chosen apps. Hiding a folder cascades through the
 * folderapps, folder, swipe and drag-drop tables and the shared LauncherState lists. The `changed`
 * flag makes onDestroy ask the host to reload its apps.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.database.Cursor
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cache.AppCache
import app.upgrade.AppDatabase
import app.upgrade.CursorUtils
import app.dock.AppActions
import g.app.gl.launcher.ActionDialog
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.ContextInitializer
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.HideDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.launcher.UnreadCountStore
import app.keypad.LockListener
import app.keypad.LockPanelView
import app.keypad.PinKeypadView
import listeners.ItemClickListener
import listeners.ItemLongClickListener
import java.util.ArrayList
import java.util.Collections

/**
 * Receives grid taps and long presses through ItemClickListener and ItemLongClickListener, and the
 * confirm or cancel result of the unhide-all ActionDialog through onResult.
 */
class Hidden : AppCompatActivity(), ItemClickListener.ClickCallback, ItemLongClickListener.LongClickCallback,
    ActionDialog.ResultListener {

    // ==================== COMPANION OBJECT ====================

    companion object {
        /**
         * Lives in the companion, so it outlives any one activity instance. initViews sets it and
         * onDestroy clears it, which turns both notify calls into no-ops until the browse view is
         * built again.
         */
        private var listener: HiddenListener? = null
        /**
         * Shared by all instances. Each long press that starts a selection replaces it with a new
         * list, and resetSelection clears the backgrounds of the cells it tracks.
         */
        private var selectedViews: MutableList<SelectedView>? = null

        /**
         * Calls onExit on the registered listener, if there is one, and logs any exception instead
         * of passing it to the caller. The browse-mode listener ignores this call; in hide mode it
         * finishes the activity.
         */
        fun notifyExit() {
            try {
                if (listener != null) listener!!.onExit()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        /**
         * Calls onReady on the registered listener, if there is one, and logs any exception. In
         * browse mode the listener closes the popups, re-sorts and redraws the grid; in hide mode
         * it drops the queue and finishes.
         */
        fun notifyReady() {
            try {
                if (listener != null) listener!!.onReady()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Callback set that lets code outside this activity reach the current instance through
     * notifyReady and notifyExit.
     */
    private interface HiddenListener {
        fun onReady()
        fun onExit()
    }

    // ==================== PRIVATE FIELDS ====================

    private val lockViewId = R.id.lock_view
    /**
     * Becomes true at the end of initViews. The first grid cell inflated afterwards calls
     * setupLayoutParams, which sets it back to false, so the cell sizes are read from prefs only
     * once per refresh cycle.
     */
    private var initialized = false
    /**
     * An empty value means no lock is set: browse mode shows the grid directly, and hide mode
     * hides the queued apps without asking.
     */
    private var password = ""
    /**
     * Set by any unhide or hide. onDestroy checks it and then calls refreshApps on the host.
     */
    private var changed = false
    private var confirmDialog: HideDialog? = null
    /**
     * Read from column 0 of passwordhide, where any non-zero value counts as true. It picks
     * LockPanelView over PinKeypadView, and resetLockView casts the overlay by the same flag.
     */
    private var usePattern = false
    private var darkTheme = false
    /**
     * Taken from the first inflated icon view and then given to every later cell, so all cells
     * share one params object.
     */
    private var iconParams: ViewGroup.LayoutParams? = null
    private var labelParams: FrameLayout.LayoutParams? = null
    private var gridView: GridView? = null
    private var selectionMode = false
    private var selectedItems: MutableList<AppDetail>? = null
    private var selectionBar: View? = null
    private var emptyView: View? = null
    /**
     * Copied from the TOHIDE intent extra. It picks the hide path over the browse path in
     * routeStart, in the lock callbacks and in the static listener.
     */
    private var toHide = false
    private var unhideDialog: ActionDialog? = null
    private var optionsDialog: ListDialog? = null
    private var shakeAnimation: Animation? = null
    private var rootLayout: RelativeLayout? = null
    /**
     * Keeps onStart from locking a second time on the first start, because onCreate has already
     * routed that start.
     */
    private var firstStart = false
    /**
     * Label size in pixels: getView passes it with unit 0, which is TypedValue.COMPLEX_UNIT_PX.
     */
    private var textSize = 0
    /**
     * Non-null while the lock overlay is attached. onBackPressed and onStop check it.
     */
    private var lockView: View? = null

    // ==================== LIFECYCLE METHODS ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        // The prefs and the database, for a start that does not come through the home screen.
        ContextInitializer(this)
        // Read before super.onCreate because setTheme has to run before the activity builds its
        // views. Any THEME value other than 0 counts as dark.
        darkTheme = LauncherState.prefs.getInt("THEME", 0) != 0
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        setupActionBar()

        toHide = intent.getBooleanExtra("TOHIDE", false)
        setContentView(R.layout.activity_hidden)
        rootLayout = findViewById(R.id.hidden_root)
        firstStart = true

        // With no row the password stays empty and routeStart runs once. Otherwise each row sets
        // usePattern and password and then calls routeStart, so a single row gives one routing
        // pass with that row's values.
        val cursor = AppDatabase.getPasswordDatabase().rawQuery("SELECT * FROM passwordhide", null)
        if (CursorUtils.isEmpty(cursor)) {
            password = ""
            routeStart()
        } else {
            while (cursor.moveToNext()) {
                usePattern = cursor.getInt(0) != 0
                password = cursor.getString(1)
                routeStart()
            }
        }
        cursor.close()
    }

    /**
     * On every start after the first, re-reads passwordhide so the current setting applies. It
     * shows the lock when a password exists and removes the overlay when none does.
     */
    override fun onStart() {
        super.onStart()
        if (!firstStart) {
            val cursor = AppDatabase.getPasswordDatabase().rawQuery("SELECT * FROM passwordhide", null)
            if (CursorUtils.isEmpty(cursor)) {
                password = ""
            } else {
                while (cursor.moveToNext()) {
                    usePattern = cursor.getInt(0) != 0
                    password = cursor.getString(1)
                }
            }
            cursor.close()
            if (password.isNotEmpty()) showLock() else removeLockView()
        }
        // Cleared after the first pass so that every later start reaches the re-lock above.
        firstStart = false
    }

    /**
     * Stops fingerprint listening on the overlay and clears any selection. In hide mode
     * selectionBar is never bound, so resetSelection throws there; the catch absorbs that.
     */
    override fun onStop() {
        try {
            if (lockView != null) resetLockView()
            resetSelection()
        } catch (e: Exception) {
            // no-op
        }
        super.onStop()
    }

    /**
     * Drops the static listener and the hide queue so that neither reaches a later instance.
     */
    override fun onDestroy() {
        if (changed) LauncherState.host!!.refreshApps()
        listener = null
        LauncherState.recentApps = null
        super.onDestroy()
    }

    /**
     * With the lock up, back leaves without revealing the grid. With the selection bar visible,
     * back only ends the selection.
     */
    override fun onBackPressed() {
        if (lockView != null) {
            finish()
        } else if (selectionBar != null && selectionBar!!.visibility == View.VISIBLE) {
            try { resetSelection() } catch (e: Exception) { /* no-op */ }
        } else {
            finish()
        }
    }

    // ==================== CLICK HANDLERS ====================

    override fun onAppClick(apl: AppDetail, p2: View, from: String) {
        // In selection mode a tap toggles the cell: a cell with a background counts as selected,
        // so tapping it deselects the app and tapping a plain cell selects it.
        try {
            if (selectionMode) {
                val selected = SelectedView()
                selected.setView(p2)
                if (p2.background != null) {
                    selectedItems!!.remove(apl)
                    selectedViews!!.remove(selected)
                    p2.background = null
                    // Deselecting the last app ends selection mode and swaps the header back in.
                    if (selectedItems!!.size == 0) {
                        try { resetSelection() } catch (e: Exception) { /* no-op */ }
                    }
                    val rootView = findViewById<View>(R.id.selection_info)
                    // The info button is enabled only when exactly one app is selected, because
                    // info opens selectedItems[0]. For example, with 2 selected it is dimmed to
                    // 0.4 and made unclickable.
                    if (selectedItems!!.size == 1) {
                        rootView.alpha = 1.0f
                        rootView.isClickable = true
                    } else {
                        rootView.alpha = 0.4f
                        rootView.isClickable = false
                    }
                    findViewById<TextView>(R.id.selection_count).text = selectedItems!!.size.toString()
                } else {
                    p2.setBackgroundResource(R.drawable.hidden_selected)
                    selectedItems!!.add(apl)
                    selectedViews!!.add(selected)
                    if (selectedItems!!.size == 1) {
                        findViewById<View>(R.id.selection_info).alpha = 1.0f
                        findViewById<View>(R.id.selection_info).isClickable = true
                    } else {
                        findViewById<View>(R.id.selection_info).alpha = 0.4f
                        findViewById<View>(R.id.selection_info).isClickable = false
                    }
                    findViewById<TextView>(R.id.selection_count).text = selectedItems!!.size.toString()
                }
            } else {
                // Outside selection mode a tap stops the cell's shake and launches the app. Any
                // launch failure shows a toast instead of propagating.
                try {
                    p2.clearAnimation()
                    // The key includes the profile id so that apps in another profile start under
                    // their own user.
                    val name = LauncherState.formatPackageKey(apl.packageName!!, apl.profileId)
                    val className = apl.className!!
                    openApp(name, className)
                } catch (e: Exception) {
                    showToast(getString(R.string.app_cannot_open))
                }
            }
        } catch (e: Exception) {
            showToast(getString(R.string.app_error))
        }
    }

    /**
     * Starts selection mode on the first long press, using new lists that hold only this app. It
     * returns true to consume the press. While selection mode is already on it returns false and
     * leaves the press unconsumed.
     */
    override fun onAppLongClick(app: AppDetail, v: View, which: String): Boolean {
        if (!selectionMode) {
            selectedItems = null
            selectedItems = ArrayList()
            selectedViews = ArrayList()
            selectionMode = true
            val selected = SelectedView()
            selected.setView(v)
            selectedViews!!.add(selected)
            v.setBackgroundResource(R.drawable.hidden_selected)
            selectedItems!!.add(app)
            findViewById<TextView>(R.id.selection_count).text = selectedItems!!.size.toString()
            val rootView = findViewById<View>(R.id.selection_info)
            // The list was just created with one app, so this branch always enables the info
            // button.
            if (selectedItems!!.size == 1) {
                rootView.alpha = 1.0f
                rootView.isClickable = true
            } else {
                rootView.alpha = 0.4f
                rootView.isClickable = false
            }
            // The selection bar replaces the header while any app is selected.
            selectionBar!!.visibility = View.VISIBLE
            emptyView!!.visibility = View.INVISIBLE
            return true
        }
        return false
    }

    /**
     * Handles the unhide-all dialog and ignores whichone. It copies hiddenApps into a separate
     * list because hideclick removes each app from hiddenApps while iterating selectedItems, and
     * iterating the same list while removing from it would throw.
     */
    override fun onResult(dialog: ActionDialog, confirmed: Boolean, whichone: String) {
        if (confirmed && LauncherState.hiddenApps != null && LauncherState.hiddenApps!!.size >= 1) {
            selectedItems = null
            selectedItems = ArrayList()
            selectedItems!!.addAll(LauncherState.hiddenApps!!)
            hideclick(null)
        }
    }

    // ==================== PUBLIC UI METHODS ====================

    fun back(v: View) {
        onBackPressed()
    }

    /**
     * Unhides every selected app: deletes its hide row under the profile-aware key and removes it
     * from hiddenApps. When the drawer is closed it also moves the app to the end of widgets,
     * removing it first so it does not appear twice. Any failure shows a toast and clears the
     * selection.
     */
    fun hideclick(view: View?) {
        try {
            selectedItems!!.forEach { app ->
                changed = true
                AppDatabase.getHideDatabase().execSQL("DELETE FROM hide WHERE name=? AND cla=?",
                    arrayOf<Any>(LauncherState.formatPackageKey(app.packageName!!, app.profileId), app.className.toString()))
                LauncherState.hiddenApps!!.remove(app)
                if (!LauncherState.drawerOpen) {
                    LauncherState.widgets!!.remove(app)
                    LauncherState.widgets!!.add(app)
                }
            }
            try { resetSelection() } catch (e: Exception) { /* no-op */ }
            // Sorts ignoring case, so "apple" comes before "Banana".
            Collections.sort(LauncherState.hiddenApps!!) { first, second -> first.label!!.compareTo(second.label!!, true) }
            refreshGrid()
        } catch (e: Exception) {
            showErrorAndReset()
        }
    }

    /**
     * Opens system details for the first selected app. The selection is cleared only when that
     * call succeeds; a failure resets it through showErrorAndReset.
     */
    fun info(v: View) {
        try {
            LauncherState.openAppDetails(selectedItems!![0])
        } catch (e: Exception) {
            showErrorAndReset()
            return
        }
        try { resetSelection() } catch (e: Exception) { /* no-op */ }
    }

    fun nothing(v: View) {}

    /**
     * Starts one system uninstall request for each selected app. Each request carries the user
     * handle of that app's profile as EXTRA_USER.
     */
    fun uninstall(v: View) {
        try {
            for (i in 0 until selectedItems!!.size) {
                val packageName = selectedItems!![i].packageName!!
                val className = selectedItems!![i].className!!
                // Gives "package:<packageName>#<className>" for the system delete request. One
                // request is started per selected app.
                val uri = Uri.fromParts("package", packageName, className)
                val intent = Intent("android.intent.action.DELETE", uri)
                intent.putExtra("android.intent.extra.USER", LauncherState.resolveUserHandle(selectedItems!![i].user))
                startActivity(intent)
            }
        } catch (e: Exception) {
            showErrorAndReset()
            return
        }
        // Reached only if every request started; otherwise showErrorAndReset has already cleared
        // the selection.
        try { resetSelection() } catch (e: Exception) { /* no-op */ }
    }

    // ==================== PRIVATE METHODS ====================

    private fun resetSelection() {
        selectionMode = false
        if (selectedViews != null) {
            if (selectedViews!!.size != 0) {
                for (i in 0 until selectedViews!!.size) {
                    val view = selectedViews!![i].getView2()
                    view!!.background = null
                }
            }
            selectedViews!!.clear()
        }
        selectedItems?.clear()
        selectionBar!!.visibility = View.INVISIBLE
        emptyView!!.visibility = View.VISIBLE
    }

    private fun showErrorAndReset() {
        showToast(getString(R.string.error_generic))
        try { resetSelection() } catch (e: Exception) { /* no-op */ }
    }

    private fun setupActionBar() {
        supportActionBar?.hide()
    }

    /**
     * toHide goes to the hide path; otherwise the browse view is built.
     */
    private fun routeStart() {
        if (toHide) unlockOrShow() else startSetup()
    }

    /**
     * The grid is built before the lock overlay is added, so the overlay stacks over a grid that
     * is already filled.
     */
    private fun startSetup() {
        initViews()
        if (password.isNotEmpty()) showLock()
    }

    /**
     * Looks the entry up in AppCache. A null name throws here.
     */
    private fun findApp(name: String?, className: String): AppDetail? {
        return AppCache.INSTANCE.getAppDetail(name!!, className)
    }

    /**
     * Order matters: refreshGrid assigns gridView, which attachItemClick and bindSelectionHeader
     * then use. initialized is set before refreshGrid so that the first inflated cell captures the
     * layout params.
     */
    private fun initViews() {
        listener = object : HiddenListener {
            override fun onReady() {
                // Browse mode: closes the popups, ends any selection and redraws the sorted list.
                if (!toHide) {
                    dismissPopups()
                    try { resetSelection() } catch (e: Exception) { /* no-op */ }
                    Collections.sort(LauncherState.hiddenApps!!) { first, second ->
                        first.label!!.compareTo(second.label!!, true)
                    }
                    refreshGrid()
                } else {
                    // Hide mode: drops the queue and leaves.
                    LauncherState.recentApps = null
                    finish()
                }
            }

            override fun onExit() {
                if (toHide) finish()
            }
        }
        // Loaded once here; each grid cell's touch listener plays this same animation.
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake)
        (findViewById<View>(R.id.hidden_title) as TextView).setTextColor(if (darkTheme) -1 else -16777216)
        (findViewById<View>(R.id.hidden_more) as ImageView).setColorFilter(
            if (darkTheme) -1 else -16777216, PorterDuff.Mode.SRC_ATOP
        )
        findViewById<View>(R.id.selection_bar).setBackgroundColor(0)
        setupOverflowMenu()
        initialized = true
        refreshGrid()
        attachItemClick()
        bindSelectionHeader()
    }

    /**
     * Uses the light popup style when THEME is 0 and the dark one otherwise. Any menu item other
     * than the three handled ones returns false, so the menu does not consume it.
     */
    private fun setupOverflowMenu() {
        val view = findViewById<ImageView>(R.id.hidden_more)
        val themeId = if (LauncherState.prefs.getInt("THEME", 0) == 0) R.style.HiddenPopupLight else R.style.HiddenPopupDark
        val popupMenu = PopupMenu(ContextThemeWrapper(this, themeId), view)
        popupMenu.inflate(R.menu.hidden_options)
        view.setOnClickListener { popupMenu.show() }
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.hidden_open_ways -> showOpenWaysDialog()
                R.id.hidden_passwords -> startActivity(Intent(applicationContext, PasswordActivity::class.java))
                R.id.hidden_unhide_all -> showUnhideAllDialog()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
    }

    private fun attachItemClick() {
        gridView!!.onItemClickListener = ItemClickListener(this)
    }

    /**
     * Hides the divider, tints every bar icon and the count with one of two colors chosen by
     * darkTheme, keeps the header as emptyView for swapping, and attaches the long-press listener.
     */
    private fun bindSelectionHeader() {
        selectionBar = findViewById(R.id.selection_bar)
        selectionBar!!.findViewById<View>(R.id.selection_divider).visibility = View.GONE
        val imageView = selectionBar!!.findViewById<ImageView>(R.id.selection_back)
        imageView.setImageResource(R.drawable.ic_back)
        selectionBar!!.findViewById<ImageView>(R.id.selection_back).setColorFilter(if (darkTheme) -394759 else -16777216)
        selectionBar!!.findViewById<ImageView>(R.id.selection_uninstall).setColorFilter(if (darkTheme) -394759 else -16777216)
        selectionBar!!.findViewById<ImageView>(R.id.selection_unhide).setColorFilter(if (darkTheme) -394759 else -16777216)
        selectionBar!!.findViewById<ImageView>(R.id.selection_info).setColorFilter(if (!darkTheme) -16777216 else -394759)
        selectionBar!!.findViewById<TextView>(R.id.selection_count).setTextColor(if (darkTheme) -1 else -16777216)
        emptyView = findViewById(R.id.hidden_header)
        gridView!!.onItemLongClickListener = ItemLongClickListener(this)
    }

    /**
     * Hide mode with no password hides the queued apps at once. It then leaves through
     * onBackPressed; lockView is null at that point, so the activity finishes. A failure shows a
     * toast but still leaves.
     */
    private fun unlockOrShow() {
        if (password.isEmpty()) {
            try { hideQueuedApps() } catch (e: Exception) { showToast(getString(R.string.hide_failed)) }
            onBackPressed()
        } else {
            showLock()
        }
    }

    private fun showLock() {
        if (usePattern) showPasswordLock() else showPinLock()
    }

    // ==================== SWIPE DATABASE ====================

    private fun deleteSwipeBindings(folderId: String) {
        val cursor: Cursor = AppDatabase.getSwipeDatabase().rawQuery("SELECT * FROM swipe WHERE pname=?", arrayOf(folderId))
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        AppDatabase.getSwipeDatabase().execSQL("DELETE FROM swipe WHERE pname=?", arrayOf<Any>(folderId))
        while (cursor.moveToNext()) {
            resetSwipeBinding(cursor.getString(0))
        }
        cursor.close()
    }

    /**
     * Clears both the action and its companion "cna" entry to "None".
     */
    private fun resetSwipeBinding(key: String) {
        LauncherState.prefs.edit()
            .putString(key, "None")
            .putString(key + "cna", "None")
            .apply()
    }

    // ==================== FOLDER MANAGEMENT ====================

    private fun hideFolder(folderId: String?) {
        val cursor: Cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT * FROM folderapps WHERE cname=? AND pname=?",
            arrayOf(LauncherState.folderPackage, folderId.toString()))
        val list = ArrayList<String>()
        if (CursorUtils.hasRows(cursor)) {
            while (cursor.moveToNext()) list.add(cursor.getString(0))
        }
        cursor.close()
        AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any>(folderId.toString()))
        for (childId in list) unhideFolder(childId)
        // Plain apps inside the folder go to the hide table before the nested folders are handled.
        removeFolderMembers(folderId)

        // Nested folders inside this one. Their membership rows are deleted and each is hidden
        // recursively. For example, folder A holding folder B holding app X makes hideFolder(A)
        // reach hideFolder(B), which hides X.
        val cursor2: Cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT * FROM folderapps WHERE id=? AND cname=? AND pname!=?",
            arrayOf(folderId.toString(), LauncherState.folderPackage, folderId.toString()))
        val nestedIds = ArrayList<String>()
        if (CursorUtils.hasRows(cursor2)) {
            while (cursor2.moveToNext()) {
                AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE id=? AND pname=?",
                    arrayOf<Any>(folderId.toString(), cursor2.getString(1)))
                nestedIds.add(cursor2.getString(1))
            }
        }
        cursor2.close()

        for (i in 0 until nestedIds.size) {
            hideFolder(nestedIds[i])
        }

        // From here folderId must be non-null. The folder row, its swipe bindings and its
        // remaining member rows are deleted, and its widget and dock entries are removed.
        AppDatabase.getDatabase().execSQL("DELETE FROM folder WHERE id=?", arrayOf<Any>(folderId!!))
        deleteSwipeBindings(folderId)
        AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE id=?", arrayOf<Any>(folderId))

        val folderWidget = findApp(folderId, LauncherState.folderPackage)
        LauncherState.widgets!!.remove(folderWidget)

        var dockIdx = -1
        for (i in 0 until LauncherState.dockApps!!.size) {
            if (LauncherState.dockApps!![i].label == folderId) { dockIdx = i; break }
        }
        if (dockIdx > -1) LauncherState.dockApps!!.removeAt(dockIdx)

        HomeActivity.removeFolder(this, folderId)
        // Decremented once per hidden folder, so the A and B example above lowers rowCount by 2.
        LauncherState.rowCount = LauncherState.rowCount - 1
    }

    // Drops an emptied folder entirely, otherwise refreshes its icon and badge; nested folders follow.
    private fun unhideFolder(folderId: String) {
        val cursor: Cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM folderapps WHERE id=?", arrayOf(folderId))
        // No member rows are left, so the folder is dropped completely.
        if (cursor.count < 1) {
            HomeActivity.removeFolder(this, folderId)

            // The holders are collected before their membership rows are deleted, so they can
            // still be revisited at the end.
            val childCursor: Cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(folderId))
            val childIds = ArrayList<String>()
            if (CursorUtils.hasRows(childCursor)) {
                while (childCursor.moveToNext()) childIds.add(childCursor.getString(0))
            }
            childCursor.close()
            AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any>(folderId))

            AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE id=?", arrayOf<Any>(folderId))
            UnreadCountStore.dismissBadge(folderId)
            deleteSwipeBindings(folderId)
            AppDatabase.getDatabase().execSQL("DELETE FROM folder WHERE id=?", arrayOf<Any>(folderId))

            val folderWidget = findApp(folderId, LauncherState.folderPackage)
            LauncherState.widgets!!.remove(folderWidget)

            var dockNdx = -1
            for (j in 0 until LauncherState.dockApps!!.size) {
                if (LauncherState.dockApps!![j].label == folderId) { dockNdx = j; break }
            }
            if (dockNdx > -1) LauncherState.dockApps!!.removeAt(dockNdx)

            childIds.forEach { unhideFolder(it) }
        } else {
            // The folder still has members: only its dock entry is removed, and its icon and badge
            // are rebuilt.
            var idx = -1
            for (i in 0 until LauncherState.dockApps!!.size) {
                if (LauncherState.dockApps!![i].label == folderId) { idx = i; break }
            }
            if (idx > -1) LauncherState.dockApps!!.removeAt(idx)

            // Throws if AppCache has no entry for the folder; the exception goes to the caller.
            val app = findApp(folderId, LauncherState.folderPackage)!!
            // The rebuilt preview is copied into all three icon fields so every place that draws
            // the folder shows it.
            app.icon = FolderIconCache().getEntry(folderId, this)!!.icon
            app.cachedIcon = app.icon
            app.defaultIcon = app.icon

            removeFromPageList(folderId)

            // Holders are revisited so that their previews and badges pick up this folder's
            // change.
            val childCursor: Cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(folderId))
            val childIds = ArrayList<String>()
            if (CursorUtils.hasRows(childCursor)) {
                while (childCursor.moveToNext()) childIds.add(childCursor.getString(0))
            }
            childCursor.close()
            childIds.forEach { unhideFolder(it) }
        }
        cursor.close()
    }

    /**
     * Moves every non-folder member into the hide table. Nested folders are left to
     * hideFolder.
     */
    private fun removeFolderMembers(folderId: String?) {
        val cursor: Cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT * FROM folderapps WHERE id=? AND cname!=?",
            arrayOf(folderId.toString(), LauncherState.folderPackage))
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            // Deleting before inserting leaves one hide row per name and class, even for an app
            // that was already hidden.
            AppDatabase.getHideDatabase().execSQL("DELETE FROM hide WHERE name=? AND cla=?",
                arrayOf<Any>(cursor.getString(1), cursor.getString(2)))
            AppDatabase.getHideDatabase().execSQL("INSERT INTO hide VALUES(?,?);",
                arrayOf<Any>(cursor.getString(1), cursor.getString(2)))
            // Removes the app from every folder that lists it, not only from folderId.
            AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?",
                arrayOf<Any>(cursor.getString(1), cursor.getString(2)))

            // Apps missing from AppCache are skipped, but their database rows have already been
            // changed above.
            val app = findApp(cursor.getString(1), cursor.getString(2)) ?: continue
            // Compares package and class, so an app already in the list is not added twice.
            if (!containsApp(app.packageName, app.className)) {
                LauncherState.hiddenApps!!.remove(app); LauncherState.hiddenApps!!.add(app)
            }
            if (!LauncherState.drawerOpen) LauncherState.widgets!!.remove(app)
            removeAppFromPages(app.packageName)
        }
        cursor.close()
    }

    /**
     * Despite its name, it recomputes the folder's unread badge. It adds up the counts of the
     * members whose UNREADCOUNT_ pref is true (the default). For example, members with 3 and 2
     * where the second is switched off give 3. Query errors are logged and the partial sum is
     * still stored.
     */
    private fun removeFromPageList(folderId: String) {
        var count = 0
        try {
            val cursor: Cursor = AppDatabase.getDatabase().rawQuery(
                "SELECT * FROM folderapps WHERE id=?", arrayOf(folderId))
            while (cursor.moveToNext()) {
                val pname = cursor.getString(1)
                if (isUnreadShown(pname)) count += UnreadCountStore.getUnreadCount(pname)
            }
            cursor.close()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        UnreadCountStore.setUnreadCount(folderId, count)
    }

    // ==================== PAGE MANAGEMENT ====================

    private fun unhidePage(pageId: Int) {
        val folderId = pageId.toString()
        val cursor: Cursor = AppDatabase.getDragDropDatabase().rawQuery(
            "SELECT * FROM drag_drop_folder_table WHERE id=$folderId", null)
        if (cursor.count < 1) cursor.close()
        cursor.close()

        // A page with no items left loses its badge, its AppActions folder, its folder row and its
        // dock entry. Sub-folder pages that listed it are then visited.
        val cursor2: Cursor = AppDatabase.getDragDropDatabase().rawQuery(
            "SELECT id FROM drag_drop_table WHERE pageid=$folderId", null)
        if (cursor2.count < 1) {
            val subCursor: Cursor = AppDatabase.getDragDropDatabase().rawQuery(
                "SELECT pageid FROM drag_drop_table WHERE pname='$folderId'", null)
            val subFolders = ArrayList<Int>()
            if (CursorUtils.hasRows(subCursor)) {
                while (subCursor.moveToNext()) {
                    // Only ids below -1 are followed. For example, -5 is visited, while -1 and 0
                    // are not.
                    if (subCursor.getInt(0) < -1) subFolders.add(subCursor.getInt(0))
                }
            }
            subCursor.close()

            UnreadCountStore.dismissBadge(folderId)
            AppActions.removeFolder(folderId)
            AppDatabase.getDragDropDatabase().execSQL("DELETE FROM drag_drop_folder_table WHERE id=$folderId")
            removeDragDropFolderEntry(folderId)

            subFolders.forEach { unhidePage(it) }
            cursor2.close()
        } else {
            // The page still has items: only its dock entry is removed and its badge recomputed,
            // and deeper folder pages are visited the same way.
            removeDragDropFolderEntry(folderId)
            updatePageBadge(folderId)
            val subCursor: Cursor = AppDatabase.getDragDropDatabase().rawQuery(
                "SELECT pageid FROM drag_drop_table WHERE pname='$folderId'", null)
            val deeperFolders = ArrayList<Int>()
            if (CursorUtils.hasRows(subCursor)) {
                while (subCursor.moveToNext()) {
                    if (subCursor.getInt(0) < -1) deeperFolders.add(subCursor.getInt(0))
                }
            }
            subCursor.close()
            deeperFolders.forEach { unhidePage(it) }
        }
        cursor2.close()
    }

    /**
     * Removes the first dock page whose label matches, so at most one entry goes per call.
     */
    private fun removeDragDropFolderEntry(folderId: String) {
        val entry = LauncherState.dockPages.firstOrNull { it.label == folderId }
        if (entry != null) {
            LauncherState.dockPages.remove(entry)
        }
    }

    private fun removeAppFromPages(name: String?) {
        val cursor: Cursor = AppDatabase.getDragDropDatabase().rawQuery(
            "SELECT id,pageid,cname FROM drag_drop_table WHERE pname=?", arrayOf(name.toString()))
        val pageIdsToRemove = ArrayList<Int>()
        val appIdsToRemove = ArrayList<Int>()
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            // Only rows whose cname does not start with bangMarker are deleted. Every row
            // still contributes its page to the revisit list.
            if (!cursor.getString(2).startsWith(LauncherState.bangMarker)) {
                appIdsToRemove.add(cursor.getInt(0))
            }
            if (cursor.getInt(1) < -1) pageIdsToRemove.add(cursor.getInt(1))
        }
        cursor.close()
        // Joins the ids for an IN list. For example, [4, 9] gives "id IN (4,9)".
        val ids = TextUtils.join(",", appIdsToRemove)
        AppDatabase.getDragDropDatabase().delete("drag_drop_table", "id IN ($ids)", null)
        // Pages are visited after the delete, so a page emptied by it takes the no-items branch of
        // unhidePage.
        pageIdsToRemove.forEach { unhidePage(it) }
    }

    // ==================== UI HELPERS ====================

    private fun refreshGrid() {
        // Re-finds the grid on every call. The column count comes from COLUMNNO (default 4), and
        // an empty hidden list clears the adapter.
        gridView = findViewById(R.id.hidden_grid)
        gridView!!.numColumns = LauncherState.prefs.getInt("COLUMNNO", 4)
        if (LauncherState.hiddenApps!!.size < 1) {
            gridView!!.adapter = null
            return
        }
        gridView!!.adapter = object : ArrayAdapter<AppDetail>(this, R.layout.hidden_item, LauncherState.hiddenApps!!) {
            private var container: LinearLayout? = null
            private var iconView: ImageView? = null
            private var labelView: TextView? = null

            // A cell is filled only when it is first inflated; a recycled convertView is returned
            // as it is. This works only because each position has its own view type (see below),
            // so a recycled view always comes from the same position.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
                var convertView = convertView
                if (convertView == null) {
                    convertView = this@Hidden.getLayoutInflater().inflate(R.layout.hidden_item, null as ViewGroup?, false)
                    container = convertView.findViewById(R.id.hidden_cell)
                    iconView = convertView.findViewById(R.id.hidden_icon)
                    labelView = convertView.findViewById(R.id.hidden_label)
                    container!!.setOnTouchListener { view, motionEvent ->
                        if (motionEvent.action == 0) view.startAnimation(shakeAnimation)
                        false
                    }
                    // Only the first cell after initViews reads the sizes. Every cell then reuses
                    // iconParams, labelParams and textSize.
                    if (initialized) setupLayoutParams(iconView!!)
                    iconView!!.layoutParams = iconParams
                    labelView!!.setTextSize(0, textSize.toFloat())
                    container!!.layoutParams = labelParams!!
                    val app = LauncherState.hiddenApps!![position]
                    try {
                        iconView!!.setImageDrawable(app!!.icon)
                        LauncherState.dimIcon(iconView, app)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.no_image)
                    }
                    try {
                        labelView!!.text = app!!.label
                    } catch (e: Exception) {
                        labelView!!.setText(R.string.app_no_label)
                    }
                }
                return convertView
            }

            // One view type per item, so views are never recycled across positions.
            override fun getViewTypeCount(): Int = count
            override fun getItemViewType(n: Int): Int = n
        }
    }

    /**
     * Clears initialized so this runs once per refresh cycle. For example, IMGHEIGHT 50 and
     * TXTHEIGHT 20 give a 50 by 50 icon in a cell 70 tall, and a width of -1 means MATCH_PARENT.
     */
    private fun setupLayoutParams(view: ImageView) {
        initialized = false
        iconParams = view.layoutParams
        labelParams = FrameLayout.LayoutParams(-1, 50)
        textSize = LauncherState.prefs.getInt("TXTSIZE", 10)
        iconParams!!.height = LauncherState.prefs.getInt("IMGHEIGHT", 50)
        labelParams!!.height = LauncherState.prefs.getInt("TXTHEIGHT", 20)
        labelParams!!.height += iconParams!!.height
        iconParams!!.width = iconParams!!.height
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Defaults to true when no pref exists for the package.
     */
    private fun isUnreadShown(packageName: String): Boolean = LauncherState.prefs.getBoolean("UNREADCOUNT_$packageName", true)

    /**
     * Linear scan that matches on both package and class.
     */
    private fun containsApp(name: String?, className: String?): Boolean {
        LauncherState.hiddenApps!!.forEach {
            if (it.packageName == name && it.className == className) return true
        }
        return false
    }

    private fun openApp(name: String, className: String) {
        LauncherState.launchComponent(name, className)
    }

    /**
     * Same summing as removeFromPageList, but over the drag_drop_table rows on the page. Errors
     * are logged and the partial count is stored.
     */
    private fun updatePageBadge(pageId: String) {
        var count = 0
        try {
            val cursor: Cursor = AppDatabase.getDragDropDatabase().rawQuery(
                "SELECT pname FROM drag_drop_table WHERE pageid=$pageId", null)
            while (cursor.moveToNext()) {
                val pname = cursor.getString(0)
                if (isUnreadShown(pname)) count += UnreadCountStore.getUnreadCount(pname)
            }
            cursor.close()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        UnreadCountStore.setUnreadCount(pageId, count)
    }

    // ==================== LOCK VIEW ====================

    private fun showPasswordLock() {
        // Removes any attached overlay first, so only one lock view is on screen at a time.
        if (lockView != null && lockView!!.parent != null) removeLockView()
        lockView = layoutInflater.inflate(R.layout.lock_holder, null, false)
        val lockPanel = LockPanelView(this)
        lockPanel.id = lockViewId
        lockPanel.setup(object : LockListener {
            // Hide mode stores the queued apps and leaves; browse mode only drops the overlay to
            // reveal the grid.
            override fun onUnlocked() {
                if (toHide) {
                    hideQueuedApps()
                    onBackPressed()
                } else {
                    removeLockView()
                }
            }

            override fun onForgot() = setupConfirmDialog()
        }, password, LauncherState.prefs.getInt("THEME", 0),
           LauncherState.prefs.getBoolean("VIBRATEPATTERN", false),
           LauncherState.prefs.getBoolean("HIDEPATTERN", false),
           LauncherState.prefs.getBoolean("FINGER_LOCK", true),
           LauncherState.prefs.getInt("DEF_LOCKERBKCLR", -32768))
        lockPanel.setupWithActivity(this)
        // The panel fills lock_container. The holder is added to the root last, so it draws over
        // the grid.
        lockView!!.findViewById<LinearLayout>(R.id.lock_container).addView(lockPanel, LinearLayout.LayoutParams(-1, -1))
        lockPanel.attachParentClickListener()
        rootLayout!!.addView(lockView, RelativeLayout.LayoutParams(-1, -1))
    }

    /**
     * Same flow as showPasswordLock, but the PIN view is given a fixed false where the pattern
     * lock reads HIDEPATTERN.
     */
    private fun showPinLock() {
        if (lockView != null && lockView!!.parent != null) removeLockView()
        lockView = layoutInflater.inflate(R.layout.lock_holder, null, false)
        val pinView = PinKeypadView(this)
        pinView.id = lockViewId
        pinView.setup(object : LockListener {
            override fun onUnlocked() {
                if (toHide) {
                    hideQueuedApps()
                    onBackPressed()
                } else {
                    removeLockView()
                }
            }

            override fun onForgot() = setupConfirmDialog()
        }, password, LauncherState.prefs.getInt("THEME", 0),
           LauncherState.prefs.getBoolean("VIBRATEPATTERN", false),
           false,
           LauncherState.prefs.getBoolean("FINGER_LOCK", true),
           LauncherState.prefs.getInt("DEF_LOCKERBKCLR", -32768))
        pinView.initialize(this)
        lockView!!.findViewById<LinearLayout>(R.id.lock_container).addView(pinView, LinearLayout.LayoutParams(-1, -1))
        pinView.setParentClickListener()
        rootLayout!!.addView(lockView, RelativeLayout.LayoutParams(-1, -1))
    }

    /**
     * Nulling lockView afterwards makes back press end the selection or finish, rather than always
     * finishing.
     */
    private fun removeLockView() {
        try {
            if (lockView != null) {
                rootLayout!!.removeView(lockView)
                resetLockView()
                lockView = null
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Picks the cast by usePattern, the same flag that chose which view showLock created.
     */
    private fun resetLockView() {
        if (usePattern) {
            (lockView!!.findViewById<View>(lockViewId) as LockPanelView).stopFingerprintListening()
        } else {
            (lockView!!.findViewById<View>(lockViewId) as PinKeypadView).stopFingerprint()
        }
    }

    // Stores every app queued in recentApps in the hide table; queued folders are removed with their contents.
    private fun hideQueuedApps() {
        // An empty or missing queue does nothing.
        if (LauncherState.recentApps == null || LauncherState.recentApps!!.size < 1) return

        for (app in LauncherState.recentApps!!) {
            changed = true

            val className = app.className
            // Folder entries are removed by hideFolder together with their contents and are not
            // written to the hide table.
            if (className == LauncherState.folderPackage) {
                hideFolder(app.packageName)
                continue
            }

            // kept under the app's key ("#id$package" for another profile), as the home looks it up
            AppDatabase.getHideDatabase().execSQL("DELETE FROM hide WHERE name=? AND cla=?",
                arrayOf<Any>(LauncherState.formatPackageKey(app.packageName!!, app.profileId), app.className.toString()))
            AppDatabase.getHideDatabase().execSQL("INSERT INTO hide VALUES(?,?);",
                arrayOf<Any>(LauncherState.formatPackageKey(app.packageName!!, app.profileId), app.className.toString()))

            if (!containsApp(app.packageName, app.className)) {
                LauncherState.hiddenApps!!.remove(app); LauncherState.hiddenApps!!.add(app)
            }
            if (!LauncherState.drawerOpen) LauncherState.widgets!!.remove(app)

            // Folders that hold this app (column 0) are collected. The app's membership rows are
            // deleted, and each holder is then refreshed or dropped by unhideFolder.
            val childFolders = ArrayList<String>()
            val cursor: Cursor = AppDatabase.getDatabase().rawQuery(
                "SELECT * FROM folderapps WHERE cname=? AND pname=?",
                arrayOf(app.className.toString(), app.packageName.toString()))
            if (CursorUtils.hasRows(cursor)) {
                while (cursor.moveToNext()) childFolders.add(cursor.getString(0))
            }
            cursor.close()
            AppDatabase.getDatabase().execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?",
                arrayOf<Any>(app.packageName.toString(), app.className.toString()))
            childFolders.forEach { unhideFolder(it) }
            removeAppFromPages(LauncherState.formatPackageKey(app.packageName!!, app.profileId))
        }

        // Clearing the queue makes a second call a no-op. The list is then re-sorted by label,
        // ignoring case.
        LauncherState.recentApps = null
        LauncherState.hiddenApps!!.sortWith(Comparator { first, second -> first.label!!.compareTo(second.label!!, true) })
    }

    /**
     * Opens PasswordActivity with the "forgotted" extra set to "opened".
     */
    private fun openForgotPassword() {
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle(); bundle.putString("forgotted", "opened"); intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun showOpenWaysDialog() {
        val items = resources.getStringArray(R.array.hidden_open_ways)
        // The four icons pair by index with the entries of the hidden_open_ways array.
        val icons = intArrayOf(R.drawable.ic_redraw, R.drawable.ic_swipe, R.drawable.ic_event, R.drawable.ic_settings)
        dismissPopups()
        optionsDialog = ListDialog(this, null, null, false, 0, items, icons, "options")
        optionsDialog!!.show()
    }

    /**
     * Dismisses whichever of the two dialogs exists, so a new one does not open on top of an old
     * one.
     */
    private fun dismissPopups() {
        if (optionsDialog != null) optionsDialog!!.dismiss()
        if (unhideDialog != null) unhideDialog!!.dismiss()
    }

    /**
     * The dialog's result arrives in onResult. onResult ignores the "unhide_all" tag.
     */
    private fun showUnhideAllDialog() {
        dismissPopups()
        val actionDialog = ActionDialog(this, this, getString(R.string.unhide_all), getString(R.string.unhide_all_msg),
            "unhide_all", LauncherState.prefs)
        unhideDialog = actionDialog
        unhideDialog!!.show()
    }

    /**
     * On confirm it dismisses the dialog, leaves through onBackPressed (the lock is up, so that
     * finishes) and opens PasswordActivity in forgot mode. Cancel does nothing.
     */
    fun setupConfirmDialog() {
        confirmDialog = HideDialog(this, object : HideDialog.HideDialogListener {
            override fun onCancel() {}
            override fun onConfirm() {
                confirmDialog!!.dismiss()
                onBackPressed()
                openForgotPassword()
            }
        })
    }

    // ==================== INNER CLASSES ====================

    private inner class SelectedView {
        private var view: View? = null

        fun getView2(): View? = view
        fun setView(view: View) { this.view = view }
    }
}
