package g.app.gl.al.activity

import android.app.SearchManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.UserHandle
import android.os.UserManager
import android.provider.ContactsContract
import android.provider.Settings
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dock.AppActions
import app.dock.DockView
import app.dock.HomeDragController
import app.dock.HomeListener
import app.dock.ItemInfo
import app.dock.WorkspaceLayout
import app.folderview.FolderIconHolder
import app.folderview.FolderPopup
import app.upgrade.AppDatabase
import app.upgrade.StorageNames
import app.upgrade.UpgradeManager
import g.app.gl.launcher.AUGApplication
import cache.CacheCleaner
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.AppsController
import g.app.gl.launcher.BadgeDrawables
import g.app.gl.launcher.ContextInitializer
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.ItemPopup
import g.app.gl.launcher.HomeGestureOverlay
import g.app.gl.launcher.IconPackLoader
import g.app.gl.launcher.LauncherListener
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ReceiverRegistrar
import g.app.gl.launcher.WidgetHostView
import g.app.gl.launcher.ThemeHelper
import listeners.ItemLongClickListener
import store.AppDetailStore
import widget.resize.WidgetResizer

/** The home screen: the pages and the dock of drag_drop_table, the app drawer and the swipe actions. */
class HomeActivity : AppCompatActivity(), LauncherListener, HomeListener, ItemLongClickListener.LongClickCallback {
    private val dragController = HomeDragController()
    private val pages = ArrayList<WorkspaceLayout>()
    private val pageIds = ArrayList<Int>()
    private var pageManager: FolderPopup? = null
    private var currentPage = 0
    private var torchOn = false
    private lateinit var pageHost: HomeGestureOverlay
    private lateinit var dock: DockView
    private lateinit var drawer: GridView
    private lateinit var folder: GridView
    private lateinit var gestures: GestureDetector
    private var itemPopup: ItemPopup? = null
    private var resizeFrame: View? = null
    private var popupOpen = false
    private var popupClosing = false
    private var dragInProgress = false
    private var dragMoved = false
    private var dragIcon: View? = null
    private var downX = 0f
    private var downY = 0f

    companion object {
        private var touchOnItem = false

        /** Whether the app (its package, or "#id$package" key) is in table hide. */
        fun isInHiddenList(key: String): Boolean {
            AppDatabase.getDatabase().rawQuery("SELECT name FROM hide WHERE name=?", arrayOf(key)).use {
                return it.count > 0
            }
        }

        /** Takes a drawer folder's icons off the home pages and the dock. */
        fun removeFolder(context: Context, folderId: String) {
            AppDatabase.getDatabase().delete("drag_drop_table", "pname=? AND cname=?", arrayOf(folderId, LauncherState.folderPackage))
            AppActions.refresh()
        }

        /** Set when a touch starts on an item, so the home's own swipes leave it alone. */
        fun setGestureActive(active: Boolean) {
            touchOnItem = active
        }

        fun dpToPx(dp: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics
        ).toInt()

        private fun systemDimen(name: String): Int {
            val res = Resources.getSystem()
            val id = res.getIdentifier(name, "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }

        fun getBarHeight(): Int = systemDimen("status_bar_height")

        fun getNavHeight(): Int = systemDimen("navigation_bar_height")

        /** The top margin of a lock view: the status bar's height. */
        fun lockInfo(): Int = getBarHeight()

        /** The navigation bar sits at the bottom of the screen in portrait. */
        fun isPortraitLayout(): Boolean =
            Resources.getSystem().configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

        /** A copy of the app's record in the launcher's list, or null when it is not there. */
        fun copyAppDetail(pname: String?, cname: String?): AppDetail? {
            val app = LauncherState.labelMap["$pname/$cname"] ?: return null
            return AppDetail().also {
                it.packageName = app.packageName
                it.className = app.className
                it.profileId = app.profileId
                it.label = app.label
                it.icon = app.icon?.constantState?.newDrawable()?.mutate() ?: app.icon
                it.isUnread = app.isUnread
            }
        }

        /** As copyAppDetail, read from the installed package when the app is not in the list. */
        fun copyAppDetailFallback(pname: String, cname: String): AppDetail? =
            copyAppDetail(pname, cname) ?: AppDetailStore.getDetail(pname, cname)

        /**
         * Gives an old folder row of drag_drop_table its icon in the current form (current_icon),
         * keeping its stored label. The v<37 step adds folderapps' position only later, and the
         * apps are loaded after the upgrade: the icon is drawn from the folder's rows as stored.
         */
        fun prepareItemInfo(info: ItemInfo) {
            val context = LauncherState.repository.context
            val icons = ArrayList<Drawable>()
            AppDatabase.getDatabase().rawQuery("SELECT pname, cname FROM folderapps WHERE id=?", arrayOf(info.packageName)).use {
                while (icons.size < LauncherState.minColumns && it.moveToNext())
                    copyAppDetailFallback(it.getString(0), it.getString(1))?.icon?.let(icons::add)
            }
            info.customIcon = if (icons.isEmpty()) null
            else ThemeHelper.drawableToPng(android.graphics.drawable.BitmapDrawable(context.resources, FolderIconCache().buildMosaic(icons)))
            AppDatabase.getDatabase().rawQuery(
                "SELECT spanx, label FROM drag_drop_table WHERE id=?", arrayOf(info.id.toString())
            ).use {
                if (it.moveToFirst()) {
                    info.spanX = it.getInt(0).coerceAtLeast(1)
                    info.title = it.getString(1)
                }
            }
            info.spanY = 1
            AppActions.updateItem(info)
        }

        /** Writes the default home gestures file and marks it written (ADDED_GESTURES). */
        fun setGesture() {
            writeDefaultGestures(LauncherState.repository.context)
        }

        /** A folder the user did not make (no row in table folder): its apps stay as they are. */
        fun isSpecialFolderId(id: String): Boolean =
            AppDatabase.getDatabase().rawQuery("SELECT id FROM folder WHERE id=?", arrayOf(id)).use { it.count == 0 }

        /**
         * The default home gestures: a stroke for each launcher action that the home swipes get by
         * default (UpgradeManager), as corners on a 100 by 100 grid: N, a loop, < and >, strokes that
         * stay apart when the recognizer turns them.
         */
        private val defaultStrokes = mapOf(
            "g.app.gl.al.HomeActivity.AllApps" to intArrayOf(0, 100, 0, 0, 100, 100, 100, 0),
            "g.app.gl.al.OPTIONS" to intArrayOf(50, 0, 0, 50, 50, 100, 100, 50, 50, 0),
            "g.app.gl.al.SWIPEPAGETOLEFT" to intArrayOf(100, 0, 0, 50, 100, 100),
            "g.app.gl.al.SWIPEPAGETORIGHT" to intArrayOf(0, 0, 100, 50, 0, 100)
        )

        /** Adds the default gestures to the gesture file as launcher actions (AUG services); a name already there keeps its strokes. */
        fun writeDefaultGestures(context: Context) {
            val library = GestureLibraries.fromFile(context.filesDir.toString() + StorageNames.gestureFile())
            library.load()
            val labels = context.resources.getStringArray(R.array.aug_service_labels)
            val actions = context.resources.getStringArray(R.array.aug_service_actions)
            for ((action, corners) in defaultStrokes) {
                val name = "/OnAUG?!/${labels[actions.indexOf(action)]}[!na]$action[!cln]${LauncherState.appPackage}"
                if (library.getGestures(name) != null) continue
                val points = ArrayList<GesturePoint>()
                for (i in 0 until corners.size - 2 step 2) for (step in 0 until 8) {
                    val x = corners[i] + (corners[i + 2] - corners[i]) * step / 8f
                    val y = corners[i + 1] + (corners[i + 3] - corners[i + 1]) * step / 8f
                    points.add(GesturePoint(x, y, points.size * 10L))
                }
                points.add(GesturePoint(corners[corners.size - 2].toFloat(), corners.last().toFloat(), points.size * 10L))
                library.addGesture(name, Gesture().apply { addStroke(GestureStroke(points)) })
            }
            library.save()
            LauncherState.prefs.edit().putBoolean("ADDED_GESTURES", true).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextInitializer(this)
        val metrics = resources.displayMetrics
        UpgradeManager(this, metrics.widthPixels, metrics.heightPixels).upgrade(
            LauncherState.prefs.getString("VERSION", getString(R.string.version)), getString(R.string.version)
        )
        setContentView(R.layout.home)
        pageHost = findViewById(R.id.home_pages)
        pageHost.setGestureColor(ThemeHelper.getHighlightColor())
        pageHost.gestureStrokeWidth = LauncherState.prefs.getInt("HOMEGESWIDTH", dpToPx(5)).toFloat()
        // only a stroke with a shape is a gesture: a straight one stays a swipe
        pageHost.gestureStrokeAngleThreshold = 0f
        pageHost.addGestureListener(object : HomeGestureOverlay.GestureListener {
            override fun onGesturePerformed(overlay: HomeGestureOverlay, gesture: Gesture?) = runGesture(gesture)
        })
        drawer = findViewById(R.id.drawer_grid)
        drawer.setOnItemClickListener { _, _, position, _ ->
            launchApp(LauncherState.apps!![position])
            closeDrawer()
        }
        drawer.onItemLongClickListener = ItemLongClickListener(this)
        folder = findViewById(R.id.folder_grid)
        folder.setOnItemClickListener { parent, _, position, _ -> launchApp(parent.adapter.getItem(position) as AppDetail) }
        folder.setOnItemLongClickListener { parent, view, position, _ ->
            showDragPopup("homefolder", parent.adapter.getItem(position) as AppDetail, view)
            true
        }
        findViewById<View>(R.id.home_indicator).setOnClickListener { openPageManager() }
        gestures = GestureDetector(this, HomeGestures())
        loadApps()
        // A pack chosen in IconPack (or reset when it is removed), its quality or dynamic icons give the
        // apps, the dock and the pages their icons anew
        LauncherState.prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "ICONPACKPACKAGE" || key == "ICONPACKICONFACTOR" || key == "SHOULDSHOWDYNAMICICON") refreshApps()
        }
        LauncherState.prefs.registerOnSharedPreferenceChangeListener(LauncherState.prefsListener)
        ReceiverRegistrar.INSTANCE.registerAll(application)
        LauncherState.launcherApps.registerCallback(LauncherState.launcherCallback)
        // the upgrade's steps ran above: from here on the home can reload when they or others ask
        LauncherState.host = this
        reloadLayout()
    }

    /**
     * Fills LauncherState.apps (and the label map) from LauncherApps, for every profile. The label
     * and icon set in IconEdit (CacheCleaner) win; else the icon pack's icon, else the app's own.
     */
    private fun loadApps() {
        val userManager = getSystemService(Context.USER_SERVICE) as UserManager
        val apps = ArrayList<AppDetail>()
        val hidden = ArrayList<AppDetail>()
        LauncherState.labelMap.clear()
        val pack = IconPackLoader.load(this)
        LauncherState.drawerConfig = pack
        for (user in userManager.userProfiles) {
            val profileId = if (user == android.os.Process.myUserHandle()) null
            else userManager.getSerialNumberForUser(user)
            LauncherState.updateProfileState(profileId, user, userManager)
            for (activity in LauncherState.launcherApps.getActivityList(null, user)) {
                val app = AppDetail()
                app.packageName = activity.componentName.packageName
                app.className = activity.componentName.className
                app.profileId = profileId
                app.defaultLabel = activity.label.toString()
                val key = LauncherState.formatPackageKey(app.packageName!!, profileId)
                val label = CacheCleaner.getLabel(key, app.className!!)
                app.label = if (label == null || label == LauncherState.bracketMarker) app.defaultLabel else label
                app.icon = CacheCleaner.loadIcon(key, app.className!!)
                app.hasCustomIcon = app.icon != null
                app.defaultIcon = pack?.getIcon(app.packageName!!, app.className!!) ?: activity.getIcon(0)
                if (app.icon == null) app.icon = app.defaultIcon
                LauncherState.labelMap[key + "/" + app.className] = app
                if (!isInHiddenList(key)) apps.add(app) else hidden.add(app)
            }
        }
        apps.sortBy { it.label?.lowercase() }
        hidden.sortBy { it.label?.lowercase() }
        LauncherState.apps = apps
        LauncherState.hiddenApps = hidden
        LauncherState.widgets.clear()
        LauncherState.widgets.addAll(apps)
        (drawer.adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    /**
     * The drawer's long press: the drag popup at the app, whose rows edit, share or hide it. Once the
     * finger moves, the drawer closes and the app's icon follows the finger as a new home item.
     */
    override fun onAppLongClick(detail: AppDetail, view: View, action: String): Boolean {
        val root = showDragPopup("dragLayout", detail, view)
        // a locked home (HOMELOCKED) takes no new item: the popup alone
        if (dragController.isLocked) return true
        val cell = grid(false)
        val at = IntArray(2).also { root.getLocationOnScreen(it) }
        val icon = ImageView(this).apply { setImageDrawable(detail.icon); visibility = View.INVISIBLE }
        root.addView(icon, RelativeLayout.LayoutParams(cell[0], cell[1]).apply {
            leftMargin = downX.toInt() - at[0] - cell[0] / 2
            topMargin = downY.toInt() - at[1] - cell[1] / 2
        })
        dragIcon = icon
        dragController.startDrag(ItemInfo().also {
            it.packageName = LauncherState.formatPackageKey(detail.packageName!!, detail.profileId)
            it.className = detail.className
            it.title = LauncherState.bracketMarker
            it.view = icon
        })
        return true
    }

    /** ItemPopup's drag popup for an app of the drawer ("dragLayout") or of an opened folder. */
    private fun showDragPopup(location: String, detail: AppDetail, view: View): RelativeLayout {
        val root = findViewById<RelativeLayout>(R.id.home_root)
        val anchor = Rect(0, 0, view.width, view.height)
        root.offsetDescendantRectToMyCoords(view, anchor)
        itemPopup?.dismiss()
        itemPopup = ItemPopup(this, root, this, root.width, root.height)
        itemPopup!!.showDragPopup(location, anchor, detail)
        return root
    }

    /** The drag popup's edit row: IconEdit for the app's icon and label. */
    fun editApp(detail: AppDetail) {
        itemPopup?.dismiss()
        startActivity(Intent(this, IconEdit::class.java)
            .putExtra("packageName", LauncherState.formatPackageKey(detail.packageName!!, detail.profileId))
            .putExtra("className", detail.className).putExtra("from", LauncherState.drawerKey))
    }

    /** The drag popup's share row: the app's label and its store link. */
    fun shareApp(detail: AppDetail) {
        itemPopup?.dismiss()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, detail.label)
            .putExtra(Intent.EXTRA_TEXT, "${detail.label} market://details?id=${detail.packageName}")
        startActivity(Intent.createChooser(send, detail.label))
    }

    /** The drag popup's hide row: Hidden hides the app, after the hidden-apps lock if one is set. */
    fun hideApp(detail: AppDetail) {
        itemPopup?.dismiss()
        LauncherState.recentApps = arrayListOf(detail)
        startActivity(Intent(this, Hidden::class.java).putExtra("TOHIDE", true))
    }

    /** The drag popup's remove row in an opened folder: the app leaves it, and the folder's icon is built anew. */
    fun removeFromFolder(detail: AppDetail) {
        itemPopup?.dismiss()
        AppActions.remove(detail)
        val folderId = detail.id.toString()
        FolderIconCache().run { removeFromList(folderId); getEntry(folderId, this@HomeActivity) }?.icon?.let {
            AppDatabase.getDatabase().update("drag_drop_table", android.content.ContentValues().apply {
                put("current_icon", ThemeHelper.drawableToPng(it))
            }, "pname=? AND cname=?", arrayOf(folderId, LauncherState.folderPackage))
        }
        reloadLayout()
        openFolder(folderId)
    }

    private fun launchApp(app: AppDetail) {
        LauncherState.launchComponentForProfile(app.packageName!!, app.className!!, app.profileId)
    }

    // ---- the pages and the dock

    override fun reloadLayout() {
        // the layouts' own removeAllViews clear the drag controller's items with their views
        pages.forEach { it.removeAllViews() }
        if (::dock.isInitialized) dock.removeAllViews()
        pageHost.removeAllViews()
        pages.clear()
        // page_table holds the pages in their order; a page that only drag_drop_table names joins it last.
        val db = AppDatabase.getDatabase()
        db.execSQL("INSERT INTO page_table(id) SELECT DISTINCT pageid FROM drag_drop_table " +
            "WHERE pageid>=0 AND pageid NOT IN (SELECT id FROM page_table) ORDER BY pageid")
        if (android.database.DatabaseUtils.queryNumEntries(db, "page_table") == 0L) db.execSQL("INSERT INTO page_table(id) VALUES(0)")
        pageIds.clear()
        db.rawQuery("SELECT id FROM page_table ORDER BY rowid", null).use { while (it.moveToNext()) pageIds.add(it.getInt(0)) }
        for ((index, id) in pageIds.withIndex()) {
            val page = WorkspaceLayout(this, id, index)
            page.bind(dragController, this)
            pages.add(page)
            pageHost.addView(page)
        }
        showPage(LauncherState.prefs.getInt("MAINHOMEPAGE", 0).coerceIn(0, pages.size - 1))
        val dockHost = findViewById<FrameLayout>(R.id.home_dock)
        dockHost.removeAllViews()
        applyDockBackground(dockHost)
        dockHost.visibility = if (LauncherState.prefs.getBoolean("DOCK", true)) View.VISIBLE else View.GONE
        dock = DockView(this)
        dock.attach(dragController, this)
        dockHost.addView(dock)
    }

    /** The dock's shape as DockBackground saves it (DOCKBK*), 5dp in from each edge chosen there. */
    private fun applyDockBackground(dockHost: View) {
        val prefs = LauncherState.prefs
        val r = listOf("DOCKBKlefttop", "DOCKBKrighttop", "DOCKBKrightbottom", "DOCKBKleftbottom")
            .map { prefs.getInt(it, 0).toFloat() }
        dockHost.background = GradientDrawable().apply {
            cornerRadii = floatArrayOf(r[0], r[0], r[1], r[1], r[2], r[2], r[3], r[3])
            setColor(prefs.getInt("DOCKBKbkclr", 0x10FFFFFF))
            setStroke(prefs.getInt("DOCKBKstrokesize", 0), prefs.getInt("DOCKBKstrokeclr", 0x10FFFFFF))
        }
        fun margin(key: String) = if (prefs.getBoolean(key, false)) dpToPx(5) else 0
        val params = dockHost.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(margin("DOCKBKmleft"), margin("DOCKBKmtop"), margin("DOCKBKmright"), margin("DOCKBKmbottom"))
        params.height = prefs.getInt("DOCKHEIGHT", dpToPx(80)) - params.topMargin - params.bottomMargin
    }

    private fun showPage(index: Int) {
        currentPage = index
        for ((i, page) in pages.withIndex()) page.visibility = if (i == index) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.home_indicator).text = "${index + 1} / ${pages.size}"
    }

    override fun onItemClick(info: ItemInfo) {
        val cname = info.className ?: return
        when {
            cname.startsWith(LauncherState.bangMarker) -> {}
            cname.startsWith(LauncherState.doublePlus) -> {
                val (profile, pkg) = LauncherState.splitPackageKey(info.packageName!!)
                LauncherState.launcherApps.startShortcut(
                    pkg!!, cname.removePrefix(LauncherState.doublePlus), null, null,
                    LauncherState.resolveUserHandle(profile?.toLong())
                )
            }
            cname.startsWith(LauncherState.plusMarker) -> info.intent?.let { startActivity(it) }
            cname != LauncherState.folderPackage ->
                LauncherState.launchComponent(info.packageName!!, cname)
            else -> openFolder(info.packageName!!)
        }
    }

    /** Shows a folder's apps (table folderapps, in position order) in the folder's columns and colours. */
    private fun openFolder(folderId: String) {
        val apps = ArrayList<AppDetail>()
        AppDatabase.getDatabase().rawQuery(
            "SELECT pname, cname FROM folderapps WHERE id=? ORDER BY position", arrayOf(folderId)
        ).use { while (it.moveToNext()) copyAppDetail(it.getString(0), it.getString(1))?.let { app -> app.id = folderId.toInt(); apps.add(app) } }
        LauncherState.currentFolder = folderId
        folder.numColumns = LauncherState.prefs.getInt("FOLDERCLNNO", 3)
        folder.setBackgroundColor(LauncherState.prefs.getInt("FOLDERBACKCLR", Color.WHITE))
        folder.adapter = FolderAdapter(apps)
        folder.visibility = View.VISIBLE
    }

    // ---- the page manager

    /** Shows the page manager over the pages: a tile for each page in its order, the main page highlighted. */
    private fun openPageManager() {
        val main = LauncherState.prefs.getInt("MAINHOMEPAGE", 0)
        val holders = pages.mapIndexedTo(ArrayList()) { index, page ->
            FolderIconHolder().apply {
                setSlot(pageIds[index])
                setPosition(index)
                setIconBitmap(pageBitmap(page))
                setHighlightedQuietly(index == main)
            }
        }
        pageManager = FolderPopup(this, pageHost, findViewById(R.id.page_manager), holders,
            AnimationUtils.loadAnimation(this, android.R.anim.fade_in), AnimationUtils.loadAnimation(this, android.R.anim.fade_out))
    }

    /** A quarter-size picture of a page, laid out at the page host's size. */
    private fun pageBitmap(page: View): Bitmap? {
        if (pageHost.width == 0 || pageHost.height == 0) return null
        page.measure(View.MeasureSpec.makeMeasureSpec(pageHost.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(pageHost.height, View.MeasureSpec.EXACTLY))
        page.layout(0, 0, pageHost.width, pageHost.height)
        return Bitmap.createBitmap(pageHost.width / 4, pageHost.height / 4, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { scale(0.25f, 0.25f) }.let(page::draw)
        }
    }

    /** A long press lifts the item (the controller holds it) and shows its popup. */
    override fun onItemLongClick(view: View, fromWidget: Boolean) {
        val root = findViewById<RelativeLayout>(R.id.home_root)
        val anchor = Rect(0, 0, view.width, view.height)
        root.offsetDescendantRectToMyCoords(view, anchor)
        itemPopup?.dismiss()
        itemPopup = ItemPopup(this, root, this, root.width, root.height)
        itemPopup!!.showItemPopup(anchor, view.tag as ItemInfo)
    }

    // ---- editing the home: the item popup, drag and drop, widget resize

    /** The popup stays while the page manager, the home's menu of pages, is open. */
    fun isMenuOpen() = pageManager != null

    /** Whether the popup's frame is still on the home. */
    fun isPopupShown() = findViewById<View>(R.id.popupFrame) != null

    /** Set while the popup plays its exit animation. */
    fun setPopupClosing(active: Boolean) {
        popupClosing = active
    }

    /** While set, a touch outside the popup closes it, and the home's swipes wait. */
    fun setPopupOpen(enabled: Boolean) {
        popupOpen = enabled
    }

    /** While set, the lifted item follows the finger and is dropped where it is let go. */
    fun setDragInProgress(inProgress: Boolean) {
        dragInProgress = inProgress
    }

    /** The popup's move button: a widget gets the resize frame; another item follows the next drag. */
    fun moveItem(item: ItemInfo) {
        itemPopup?.dismiss()
        val layout = item.view?.parent as? ViewGroup
        if (layout != null && item.className?.startsWith(LauncherState.bangMarker) == true) {
            dragController.endDrag()
            val root = findViewById<RelativeLayout>(R.id.home_root)
            val at = Rect()
            root.offsetDescendantRectToMyCoords(layout, at)
            val grid = grid(layout is DockView)
            resizeFrame?.let { root.removeView(it) }
            WidgetResizer(this, root, item, dragController, grid[0], grid[1], grid[2], grid[3], at.top)
            resizeFrame = root.getChildAt(root.childCount - 1).apply {
                setOnClickListener { root.removeView(it); resizeFrame = null }
            }
        } else {
            dragController.startDrag(item)
            dragInProgress = true
        }
    }

    /** The popup's remove button: the item leaves the home; a widget gives back its id. */
    fun removeItem(item: ItemInfo) {
        itemPopup?.dismiss()
        dragController.endDrag()
        if (dragController.isLocked) return
        val widget = item.className?.startsWith(LauncherState.bangMarker) == true
        when (val layout = item.view?.parent) {
            is WorkspaceLayout -> if (widget) layout.uninstallWidget(item) else layout.deleteItem(item)
            is DockView -> if (widget) layout.deleteWidgetItem(item) else layout.deleteItem(item)
        }
    }

    /** The popup's edit button: IconEdit for the item's icon and label. */
    fun showItemEditor(item: ItemInfo) {
        itemPopup?.dismiss()
        dragController.endDrag()
        startActivity(
            Intent().setClassName(this, "g.app.gl.al.activity.IconEdit")
                .putExtra("packageName", item.packageName).putExtra("className", item.className)
                .putExtra("from", LauncherState.homeKey).putExtra("id", item.id)
        )
    }

    /** The popup's widget button: the widget's own settings screen. */
    fun configureWidget(item: ItemInfo, widget: WidgetHostView) {
        itemPopup?.dismiss()
        dragController.endDrag()
        AUGApplication.widgetHost.startAppWidgetConfigureActivityForResult(this, widget.appWidgetId, 0, item.id, null)
    }

    /** Cell width, cell height, columns and rows of the dock or of a home page, from the settings. */
    private fun grid(onDock: Boolean): IntArray {
        val prefs = LauncherState.prefs
        return if (onDock) intArrayOf(
            prefs.getInt("DOCKTXTWIDTH", 70), prefs.getInt("DOCKIMGHEIGHT", 50) + prefs.getInt("DOCKTXTHEIGHT", 20),
            prefs.getInt("DOCKITEMSNO", 5), 1
        ) else intArrayOf(
            prefs.getInt("HOMETXTWIDTH", 70), prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20),
            prefs.getInt("HOMECOLUMNNO", 4), prefs.getInt("HOMEROWNO", 5)
        )
    }

    /** An app of the home or the drawer: no folder, widget or shortcut. */
    private fun isApp(item: ItemInfo): Boolean {
        val cname = item.className ?: return false
        return cname != LauncherState.folderPackage && !cname.startsWith(LauncherState.bangMarker) &&
            !cname.startsWith(LauncherState.plusMarker)
    }

    private fun dragItemTo(item: ItemInfo, ev: MotionEvent) {
        val dx = ev.rawX - downX
        val dy = ev.rawY - downY
        if (!dragMoved && Math.hypot(dx.toDouble(), dy.toDouble()) < ViewConfiguration.get(this).scaledTouchSlop) return
        if (!dragMoved) itemPopup?.dismiss()
        if (!dragMoved && item.view === dragIcon) {
            closeDrawer()
            dragIcon?.visibility = View.VISIBLE
        }
        dragMoved = true
        item.view?.translationX = dx
        item.view?.translationY = dy
    }

    /**
     * Drops the item on the cell under the finger, of the dock when the finger is over it,
     * else of the page shown; the controller moves what was there and saves the cells.
     */
    private fun dropItem(item: ItemInfo, ev: MotionEvent) {
        dragInProgress = false
        val view = item.view
        view?.translationX = 0f
        view?.translationY = 0f
        if (view != null && dragMoved && ev.action == MotionEvent.ACTION_UP) {
            val dockHost = findViewById<View>(R.id.home_dock)
            val bar = IntArray(2)
            dockHost.getLocationOnScreen(bar)
            val onDock = dockHost.isShown && ev.rawY >= bar[1] && ev.rawY < bar[1] + dockHost.height
            val target: ViewGroup = if (onDock) dock else pages[currentPage]
            val grid = grid(onDock)
            val at = IntArray(2)
            target.getLocationOnScreen(at)
            val x = Math.floorDiv(ev.rawX.toInt() - at[0], grid[0])
            val y = if (onDock) 0 else Math.floorDiv(ev.rawY.toInt() - at[1], grid[1])
            val source = view.parent
            val pageId = if (onDock) -1 else target.tag as Int
            val page = if (onDock) -1 else currentPage
            val under = dragController.items(onDock, page).firstOrNull { it !== item && it.cellX == x && it.cellY == y }
            // An app dropped on a folder joins it; on another app, the two make a new folder.
            if (under != null && isApp(item) && under.className == LauncherState.folderPackage) AppActions.addToFolder(under, item)
            else if (under != null && isApp(item) && isApp(under)) AppActions.makeFolder(under, item, getString(R.string.folder_default_name))
            else if (dragController.drop(onDock, page, pageId, x, y)) when {
                source === target -> (target as? WorkspaceLayout)?.moveItem(item, false, false) ?: dock.moveItem(item, false, false)
                else -> {
                    // An app from the drawer has no row yet: it is saved at the cell it was dropped on.
                    if (source is WorkspaceLayout) source.detachItem(item) else if (source === dock) dock.detachItem(item)
                    else AppActions.addItem(item)
                    if (target is WorkspaceLayout) target.placeItem(item) else dock.openItem(item)
                }
            }
        }
        dragIcon?.let { (it.parent as? ViewGroup)?.removeView(it) }
        dragIcon = null
        dragController.endDrag()
    }

    /** A widget whose provider is gone (no provider info): the tap launches the item's app, for its profile. */
    override fun onEmptyWidgetClick(info: ItemInfo) {
        val (profile, pkg) = LauncherState.splitPackageKey(info.packageName!!)
        val user = LauncherState.resolveUserHandle(profile?.toLong())
        val main = LauncherState.launcherApps.getActivityList(pkg, user).firstOrNull() ?: return
        LauncherState.launcherApps.startMainActivity(main.componentName, user, null, null)
    }

    // ---- the drawer

    private fun openDrawer() {
        val prefs = LauncherState.prefs
        val rowHeight = (resources.displayMetrics.heightPixels - getBarHeight() - getNavHeight() -
            dpToPx(LauncherState.drawerExtraHeight)) / prefs.getInt("ROWNO", 5)
        drawer.numColumns = prefs.getInt("COLUMNNO", 4)
        // The drawer colour over a black backdrop of alpha BACKALPHAWALL, as AppDrawerBackground shows it
        val layers = arrayListOf<Drawable>(ColorDrawable(Color.argb(prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0)),
            ColorDrawable(prefs.getInt("DRAWERCLR", Color.WHITE)))
        // The card behind the apps (CARDBKGRND), as SizeSettings' drawer preview draws it; alpha 5 or less is none
        val card = prefs.getInt("CARDBKGRNDCLR", Color.WHITE)
        if (prefs.getBoolean("CARDBKGRND", false) && Color.alpha(card) > 5) layers.add(getDrawable(R.drawable.card)!!.mutate().apply {
            alpha = Color.alpha(card)
            colorFilter = PorterDuffColorFilter(card, PorterDuff.Mode.SRC_ATOP)
        })
        drawer.background = LayerDrawable(layers.toTypedArray())
        drawer.adapter = DrawerAdapter(rowHeight)
        drawer.visibility = View.VISIBLE
        LauncherState.drawerOpen = true
    }

    private fun closeDrawer() {
        drawer.visibility = View.GONE
        LauncherState.drawerOpen = false
    }

    private open inner class DrawerAdapter(private val rowHeight: Int, private val prefix: String = "", private val colorKey: String = "TXTCLR") : BaseAdapter() {
        private val prefs = LauncherState.prefs
        open val apps: List<AppDetail>? get() = LauncherState.apps
        override fun getCount() = apps?.size ?: 0
        override fun getItem(position: Int) = apps!![position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(this@HomeActivity).inflate(R.layout.drawer_item, parent, false)
            view.layoutParams.height = rowHeight
            val app = getItem(position)
            view.findViewById<ImageView>(R.id.drawer_icon).apply {
                setImageDrawable(app.icon)
                BadgeDrawables.showCount(this, app.badgeKey, prefix.ifEmpty { "APPDRAWER" })
                layoutParams.width = prefs.getInt(prefix + "IMGHEIGHT", 50)
                layoutParams.height = prefs.getInt(prefix + "IMGHEIGHT", 50)
            }
            view.findViewById<TextView>(R.id.drawer_label).apply {
                text = app.label
                setTextColor(prefs.getInt(colorKey, Color.BLACK))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt(prefix + "TXTSIZE", 30).toFloat())
            }
            return view
        }
    }

    private inner class FolderAdapter(override val apps: List<AppDetail>) :
        DrawerAdapter(ViewGroup.LayoutParams.WRAP_CONTENT, "FOLDER", "FOLDERTXTCLR")

    // ---- the home's swipe actions (table swipe: type, pname, cname)

    private fun runSwipeAction(type: String) {
        AppDatabase.getDatabase().rawQuery("SELECT pname, cname FROM swipe WHERE type=?", arrayOf(type)).use {
            if (!it.moveToFirst()) return
            val pname = it.getString(0)
            val cname = it.getString(1)
            if (cname.startsWith(LauncherState.shortcutMarker)) {
                runShortcut(pname, cname)
                return
            }
            if (pname != LauncherState.appPackage) {
                LauncherState.launchComponent(pname, cname)
                return
            }
            runAction(cname)
        }
    }

    /** A shortcut kept as its package and target: a pinned shortcut's id behind the double marker, else its intent's URI. */
    private fun runShortcut(packageKey: String, target: String) {
        if (target.startsWith(LauncherState.shortcutDoubleMarker)) {
            val key = with(LauncherState) { packageKey.parseKey() }
            LauncherState.launcherApps.startShortcut(key.packageName, target.removePrefix(LauncherState.shortcutDoubleMarker),
                null, null, LauncherState.resolveUserHandle(key.user))
        } else startActivity(Intent.parseUri(target.removePrefix(LauncherState.shortcutMarker), 0))
    }

    /** One of the launcher's own actions (AppPickerDialog's AUG services), by its name. */
    private fun runAction(cname: String) {
        when (cname) {
            "g.app.gl.al.HomeActivity.AllApps" -> openDrawer()
            "g.app.gl.al.SWIPEPAGETOLEFT" -> if (currentPage < pages.size - 1) showPage(currentPage + 1)
            "g.app.gl.al.SWIPEPAGETORIGHT" -> if (currentPage > 0) showPage(currentPage - 1)
            "g.app.gl.al.OPTIONS" -> startActivity(Intent().setClassName(this, "g.app.gl.al.activity.SettingsActivity"))
            "g.app.gl.al.CONTACT" -> startActivity(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI))
        }
    }

    // ---- the home gestures (the gesture file, names as GestureHomeList encodes them)

    /** Whether a touch at the window's (x, y) starts in the gesture area that GestureRegion's prefs (HOMEGES*) give. */
    private fun inGestureRegion(x: Float, y: Float): Boolean {
        val prefs = LauncherState.prefs
        if (prefs.getBoolean("HOMEGESONMAINHONLY", false) && currentPage != prefs.getInt("MAINHOMEPAGE", 0)) return false
        val at = IntArray(2).also { pageHost.getLocationInWindow(it) }
        val w = pageHost.width
        val h = pageHost.height
        val side = when (prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")) {
            "noneHorizontal" -> 0
            "smallHorizontal" -> w / 8
            else -> w / 8 * 2
        }
        val ends = when (prefs.getString("HOMEGESVERTICALSIZE", "smallVertical")) {
            "noneVertical" -> 0
            "smallVertical" -> h / 8
            "mediumVertical" -> h / 8 * 2
            else -> h / 8 * 3
        }
        val region = when (prefs.getString("HOMEGESPOSITION", "fill")) {
            "top" -> Rect(side, 0, w - side, h / 2)
            "bottom" -> Rect(side, h / 2, w - side, h)
            else -> Rect(side, ends, w - side, h - ends)
        }
        return region.contains((x - at[0]).toInt(), (y - at[1]).toInt())
    }

    /** Runs the action of the stored gesture that a stroke drawn on the home matches, if one matches well. */
    private fun runGesture(gesture: Gesture?) {
        val library = GestureLibraries.fromFile(filesDir.toString() + StorageNames.gestureFile())
        if (gesture == null || !library.load()) return
        val name = library.recognize(gesture).firstOrNull()?.takeIf { it.score > 2.0 }?.name ?: return
        // label[!na]first[!cln]last: an app's activity and package, or a shortcut's package and target
        val first = name.substringAfter("[!na]").substringBefore("[!cln]")
        val last = name.substringAfter("[!cln]")
        try {
            when {
                name.contains("/EvnT?!/") -> {
                    runEvent(name.substringAfter("/EvnT?!/").substringBefore("/"), name.substringAfter("/EvnTAct?!/").substringBefore("/"))
                    if (name.contains(" /OnApp?!/ ")) LauncherState.launchComponent(last, first)
                }
                name.startsWith(" /OnApp?!/ ") -> LauncherState.launchComponent(last, first)
                name.startsWith("/OnAUG?!/") -> runAction(first)
                name.startsWith("/OnShortcut?!") -> runShortcut(first, last)
                else -> {
                    // a search text, with the app to search in after " / "
                    val search = Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, name.substringBefore(" / "))
                    if (name.contains(" / ")) search.setPackage(last)
                    startActivity(search)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /** Switches wifi, hotspot, mobile data, bluetooth or the torch; where Android lets no app switch it, its settings open. */
    private fun runEvent(type: String, action: String) {
        fun switched(on: Boolean) = when (action) { "on" -> true; "off" -> false; else -> !on }
        when {
            type == "torch" -> {
                val camera = getSystemService(CameraManager::class.java)
                val id = camera.cameraIdList.firstOrNull {
                    camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                } ?: return
                torchOn = switched(torchOn)
                camera.setTorchMode(id, torchOn)
            }
            type == "wifi" && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).run { isWifiEnabled = switched(isWifiEnabled) }
            type == "bluetooth" && Build.VERSION.SDK_INT < Build.VERSION_CODES.S ->
                BluetoothAdapter.getDefaultAdapter()?.run { if (switched(isEnabled)) enable() else disable() }
            else -> startActivity(Intent(when (type) {
                "wifi" -> Settings.Panel.ACTION_WIFI
                "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
                "data" -> Settings.ACTION_DATA_ROAMING_SETTINGS
                else -> Settings.ACTION_WIRELESS_SETTINGS
            }))
        }
    }

    private inner class HomeGestures : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onLongPress(e: MotionEvent) {
            if (!touchOnItem && !popupOpen && !LauncherState.drawerOpen) runSwipeAction("longclick")
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!touchOnItem && !popupOpen && !LauncherState.drawerOpen) runSwipeAction("doubletap")
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || touchOnItem || popupOpen || LauncherState.drawerOpen) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            when {
                Math.abs(dy) > Math.abs(dx) && dy < 0 -> runSwipeAction("swipeup")
                Math.abs(dx) > Math.abs(dy) && dx < 0 -> runSwipeAction("swipeleft")
                Math.abs(dx) > Math.abs(dy) -> runSwipeAction("swiperight")
            }
            return true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // touches in an opened folder belong to it, not to the home's swipes
            touchOnItem = folder.isShown && Rect().also { folder.getGlobalVisibleRect(it) }.contains(ev.rawX.toInt(), ev.rawY.toInt())
            downX = ev.rawX
            downY = ev.rawY
            dragMoved = false
        }
        val item = dragController.dragItem
        if (item != null && dragInProgress && ev.action != MotionEvent.ACTION_DOWN) {
            // The lifted item takes the rest of the gesture from the view it started on.
            if (!dragMoved) super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
            when (ev.action) {
                MotionEvent.ACTION_MOVE -> dragItemTo(item, ev)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dropItem(item, ev)
            }
            return true
        }
        if (popupOpen && !popupClosing && ev.action == MotionEvent.ACTION_DOWN) {
            val frame = Rect()
            (findViewById(R.id.itemContainer) ?: findViewById<View>(R.id.dragContainer))?.getGlobalVisibleRect(frame)
            if (!frame.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                itemPopup?.animateOut()
                return true
            }
        }
        if (ev.action == MotionEvent.ACTION_DOWN) pageHost.isEnabled = inGestureRegion(ev.x, ev.y)
        // a stroke drawn as a gesture is no swipe
        val stroke = pageHost.isGesturing
        val handled = super.dispatchTouchEvent(ev)
        // the open page manager takes the touches: a long press there drags a tile
        if (!stroke && pageManager == null) gestures.onTouchEvent(ev)
        return handled
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        if (LauncherState.drawerOpen) closeDrawer()
        itemPopup?.animateOut()
        folder.visibility = View.GONE
        pageManager?.close()
        pageManager = null
    }

    public override fun onDestroy() {
        super.onDestroy()
        LauncherState.launcherApps.unregisterCallback(LauncherState.launcherCallback)
        LauncherState.prefs.unregisterOnSharedPreferenceChangeListener(LauncherState.prefsListener)
        if (LauncherState.host === this) LauncherState.host = null
    }

    // ---- LauncherListener: what the rest of the launcher asks of the home screen

    /** Package events from LauncherApps (the action names the package broadcast). */
    override fun onPackageEvent(packageName: String?, user: UserHandle?, action: String?) {
        if (action == "android.intent.action.PACKAGE_FULLY_REMOVED" && packageName != null) {
            // another profile's copy is kept under its key; the owner's copy stays
            val profileId = if (user == null || user == android.os.Process.myUserHandle()) null
            else (getSystemService(Context.USER_SERVICE) as UserManager).getSerialNumberForUser(user)
            AppsController.removePackage(this, LauncherState.formatPackageKey(packageName, profileId))
            reloadLayout()
        }
        loadApps()
    }

    override fun onPackagesAvailabilityChanged(packageNames: Array<String?>?, user: UserHandle?, replacing: Boolean, action: String?) {
        loadApps()
    }

    /** The work profile's broadcasts (MANAGED_PROFILE_*): its apps come and go. */
    override fun handleIntent(intent: Intent?) {
        val user = intent?.getParcelableExtra<UserHandle>(Intent.EXTRA_USER)
        if (intent?.action == Intent.ACTION_MANAGED_PROFILE_REMOVED && user != null) {
            // The user is gone, so its serial is the one loadApps kept with its handle; its apps leave with it.
            val serial = LauncherState.userHandles.entries.firstOrNull { it.key != null && it.value == user }?.key
            if (serial != null) {
                LauncherState.labelMap.values.filter { it.profileId == serial }.map { it.packageName!! }.distinct()
                    .forEach { AppsController.removePackage(this, LauncherState.formatPackageKey(it, serial)) }
                LauncherState.removeProfile(serial)
                reloadLayout()
            }
        }
        loadApps()
    }

    override fun refreshApps() {
        loadApps()
        reloadLayout()
    }

    override fun updateBadges(packageNames: Array<String?>?) {
        (drawer.adapter as? BaseAdapter)?.notifyDataSetChanged()
        (folder.adapter as? BaseAdapter)?.notifyDataSetChanged()
        for (page in pages) showBadges(page, R.id.icon1, "HOME")
        if (::dock.isInitialized) showBadges(dock, R.id.app_cell_img, "DOCK")
    }

    /** Shows the counts now kept on the icons of a page or of the dock. */
    private fun showBadges(layout: ViewGroup, iconId: Int, place: String) {
        for (i in 0 until layout.childCount) {
            val item = layout.getChildAt(i)
            val info = item.tag as? ItemInfo ?: continue
            BadgeDrawables.showCount(item.findViewById(iconId) ?: continue, info.packageName, place)
        }
    }

    override fun setVisible(value: Boolean) {
        if (value) reloadLayout()
    }

    override fun refreshWidgets() = reloadLayout()

    override fun saveState() {}
    override fun setEnabled(enable: Boolean) {}
    override fun clearIcons() {}
    override fun clearHistory() {}
    override fun setIconBytes(iconType: Int, iconBytes: ByteArray?, packageName: String?, onPackageChange: Boolean) = reloadLayout()
    override fun addShortcut(activityName: String?, packageName: String?, icon: Drawable?, label: String?, enable: Boolean) = loadApps()

    /** A shortcut placed by PinShortcutRequestReceiver: saved, and shown on its page. */
    override fun placeShortcut(itemInfo: ItemInfo?) {
        val info = itemInfo ?: return
        AppActions.saveItem(info)
        pages.firstOrNull { it.tag == info.pageId }?.placeItem(info) ?: reloadLayout()
    }
    // DockBackground (false) and SizeSettings' dock (true) call setLocked after a change, SizeSettings'
    // home calls setSearchEnabled: the pages and the dock are laid out anew.
    override fun setLocked(lock: Boolean) = reloadLayout()
    override fun setSearchEnabled(enable: Boolean) = reloadLayout()
    public override fun onPause() = super.onPause()
    /** Back from the settings: the dock shown or not (DOCK), the dark status and navigation bar icons (BLACKSYSTEMDECOR*). */
    public override fun onResume() {
        super.onResume()
        findViewById<View>(R.id.home_dock).visibility = if (LauncherState.prefs.getBoolean("DOCK", true)) View.VISIBLE else View.GONE
        var bars = window.decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        if (LauncherState.prefs.getBoolean("BLACKSYSTEMDECORSTATUS", false)) bars = bars or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (LauncherState.prefs.getBoolean("BLACKSYSTEMDECORNAV", false)) bars = bars or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        window.decorView.systemUiVisibility = bars
    }
    public override fun onStart() = super.onStart()
}
