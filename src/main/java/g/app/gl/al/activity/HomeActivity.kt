package g.app.gl.al.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.UserHandle
import android.os.UserManager
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dock.DockView
import app.dock.HomeDragController
import app.dock.HomeListener
import app.dock.ItemInfo
import app.dock.WorkspaceLayout
import app.upgrade.AppDatabase
import app.upgrade.StorageNames
import app.upgrade.UpgradeManager
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.AppsController
import g.app.gl.launcher.ContextInitializer
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.LauncherListener
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ReceiverRegistrar
import store.AppDetailStore

/** The home screen: the pages and the dock of drag_drop_table, the app drawer and the swipe actions. */
class HomeActivity : AppCompatActivity(), LauncherListener, HomeListener {
    private val dragController = HomeDragController()
    private val pages = ArrayList<WorkspaceLayout>()
    private var currentPage = 0
    private lateinit var pageHost: FrameLayout
    private lateinit var dock: DockView
    private lateinit var drawer: GridView
    private lateinit var gestures: GestureDetector

    companion object {
        private var touchOnItem = false

        /** Whether the app (its package, or "#id$package" key) is in table hide. */
        fun isInHiddenList(key: String): Boolean {
            AppDatabase.getDatabase().rawQuery("SELECT name FROM hide WHERE name=?", arrayOf(key)).use {
                return it.count > 0
            }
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

        /** Gives an old folder row of drag_drop_table its label and icon in the current form. */
        fun prepareItemInfo(info: ItemInfo) {
            val context = LauncherState.repository.context
            info.title = LauncherState.bracketMarker
            info.customIcon = null
            FolderIconCache().getEntry(info.packageName, context)?.icon?.let {
                info.defaultIcon = g.app.gl.launcher.ThemeHelper.drawableToPng(it)
            }
            AppDatabase.getDatabase().rawQuery(
                "SELECT * FROM drag_drop_table WHERE id=?", arrayOf(info.id.toString())
            ).use { if (it.moveToFirst()) info.spanX = it.getInt(4).coerceAtLeast(1) }
            info.spanY = 1
            app.dock.AppActions.updateItem(info)
        }

        /** Writes the default home gestures file and marks it written (ADDED_GESTURES). */
        fun setGesture() {
            writeDefaultGestures(LauncherState.repository.context)
        }

        /**
         * The default home gestures: a stroke for each launcher action that the home swipes get by
         * default (UpgradeManager), as corners on a 100 by 100 grid: ^, a loop, < and >.
         */
        private val defaultStrokes = mapOf(
            "g.app.gl.al.HomeActivity.AllApps" to intArrayOf(0, 100, 50, 0, 100, 100),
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
        LauncherState.host = this
        val metrics = resources.displayMetrics
        UpgradeManager(this, metrics.widthPixels, metrics.heightPixels).upgrade(
            LauncherState.prefs.getString("VERSION", getString(R.string.version)), getString(R.string.version)
        )
        setContentView(R.layout.home)
        pageHost = findViewById(R.id.home_pages)
        drawer = findViewById(R.id.drawer_grid)
        drawer.setOnItemClickListener { _, _, position, _ ->
            launchApp(LauncherState.apps!![position])
            closeDrawer()
        }
        gestures = GestureDetector(this, HomeGestures())
        loadApps()
        ReceiverRegistrar.INSTANCE.registerAll(application)
        LauncherState.launcherApps.registerCallback(LauncherState.launcherCallback)
        reloadLayout()
    }

    /** Fills LauncherState.apps (and the label map) from LauncherApps, for every profile. */
    private fun loadApps() {
        val userManager = getSystemService(Context.USER_SERVICE) as UserManager
        val apps = ArrayList<AppDetail>()
        LauncherState.labelMap.clear()
        for (user in userManager.userProfiles) {
            val profileId = if (user == android.os.Process.myUserHandle()) null
            else userManager.getSerialNumberForUser(user)
            LauncherState.updateProfileState(profileId, user, userManager)
            for (activity in LauncherState.launcherApps.getActivityList(null, user)) {
                val app = AppDetail()
                app.packageName = activity.componentName.packageName
                app.className = activity.componentName.className
                app.profileId = profileId
                app.label = activity.label.toString()
                app.icon = activity.getIcon(0)
                val key = LauncherState.formatPackageKey(app.packageName!!, profileId)
                LauncherState.labelMap[key + "/" + app.className] = app
                if (!isInHiddenList(key)) apps.add(app)
            }
        }
        apps.sortBy { it.label?.lowercase() }
        LauncherState.apps = apps
        (drawer.adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    private fun launchApp(app: AppDetail) {
        LauncherState.launchComponentForProfile(app.packageName!!, app.className!!, app.profileId)
    }

    // ---- the pages and the dock

    override fun reloadLayout() {
        pageHost.removeAllViews()
        pages.clear()
        val ids = ArrayList<Int>()
        AppDatabase.getDatabase().rawQuery(
            "SELECT DISTINCT pageid FROM drag_drop_table WHERE pageid>=0 ORDER BY pageid", null
        ).use { while (it.moveToNext()) ids.add(it.getInt(0)) }
        if (ids.isEmpty()) ids.add(0)
        for ((index, id) in ids.withIndex()) {
            val page = WorkspaceLayout(this, id, index)
            page.bind(dragController, this)
            pages.add(page)
            pageHost.addView(page)
        }
        showPage(LauncherState.prefs.getInt("MAINHOMEPAGE", 0).coerceIn(0, pages.size - 1))
        val dockHost = findViewById<FrameLayout>(R.id.home_dock)
        dockHost.removeAllViews()
        dockHost.layoutParams.height = LauncherState.prefs.getInt("DOCKHEIGHT", dpToPx(80))
        dockHost.visibility = if (LauncherState.prefs.getBoolean("DOCK", true)) View.VISIBLE else View.GONE
        dock = DockView(this)
        dock.attach(dragController, this)
        dockHost.addView(dock)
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
            cname.startsWith(LauncherState.plusMarker) -> info.intent?.let { startActivity(it) }
            cname != LauncherState.folderPackage ->
                LauncherState.launchComponent(info.packageName!!, cname)
        }
    }

    override fun onItemLongClick(view: View, fromWidget: Boolean) {
        dragController.endDrag()
    }

    override fun onEmptyWidgetClick(info: ItemInfo) {}

    // ---- the drawer

    private fun openDrawer() {
        val prefs = LauncherState.prefs
        val rowHeight = (resources.displayMetrics.heightPixels - getBarHeight() - getNavHeight() -
            dpToPx(LauncherState.drawerExtraHeight)) / prefs.getInt("ROWNO", 5)
        drawer.numColumns = prefs.getInt("COLUMNNO", 4)
        drawer.setBackgroundColor(prefs.getInt("DRAWERCLR", Color.WHITE))
        drawer.adapter = DrawerAdapter(rowHeight)
        drawer.visibility = View.VISIBLE
        LauncherState.drawerOpen = true
    }

    private fun closeDrawer() {
        drawer.visibility = View.GONE
        LauncherState.drawerOpen = false
    }

    private inner class DrawerAdapter(private val rowHeight: Int) : BaseAdapter() {
        private val prefs = LauncherState.prefs
        override fun getCount() = LauncherState.apps?.size ?: 0
        override fun getItem(position: Int) = LauncherState.apps!![position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(this@HomeActivity).inflate(R.layout.drawer_item, parent, false)
            view.layoutParams.height = rowHeight
            val app = getItem(position)
            view.findViewById<ImageView>(R.id.drawer_icon).apply {
                setImageDrawable(app.icon)
                layoutParams.width = prefs.getInt("IMGHEIGHT", 50)
                layoutParams.height = prefs.getInt("IMGHEIGHT", 50)
            }
            view.findViewById<TextView>(R.id.drawer_label).apply {
                text = app.label
                setTextColor(prefs.getInt("APPSCOLR", Color.BLACK))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt("TXTSIZE", 30).toFloat())
            }
            return view
        }
    }

    // ---- the home's swipe actions (table swipe: type, pname, cname)

    private fun runSwipeAction(type: String) {
        AppDatabase.getDatabase().rawQuery("SELECT pname, cname FROM swipe WHERE type=?", arrayOf(type)).use {
            if (!it.moveToFirst()) return
            val pname = it.getString(0)
            val cname = it.getString(1)
            if (pname != LauncherState.appPackage) {
                LauncherState.launchComponent(pname, cname)
                return
            }
            when (cname) {
                "g.app.gl.al.HomeActivity.AllApps" -> openDrawer()
                "g.app.gl.al.SWIPEPAGETOLEFT" -> if (currentPage > 0) showPage(currentPage - 1)
                "g.app.gl.al.SWIPEPAGETORIGHT" -> if (currentPage < pages.size - 1) showPage(currentPage + 1)
                "g.app.gl.al.OPTIONS" -> startActivity(Intent().setClassName(this, "g.app.gl.al.activity.SettingsActivity"))
                "g.app.gl.al.CONTACT" -> startActivity(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI))
            }
        }
    }

    private inner class HomeGestures : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onLongPress(e: MotionEvent) {
            if (!touchOnItem && !LauncherState.drawerOpen) runSwipeAction("longclick")
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!touchOnItem && !LauncherState.drawerOpen) runSwipeAction("doubletap")
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || touchOnItem || LauncherState.drawerOpen) return false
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
        if (ev.action == MotionEvent.ACTION_DOWN) touchOnItem = false
        val handled = super.dispatchTouchEvent(ev)
        gestures.onTouchEvent(ev)
        return handled
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        if (LauncherState.drawerOpen) closeDrawer()
    }

    public override fun onDestroy() {
        super.onDestroy()
        LauncherState.launcherApps.unregisterCallback(LauncherState.launcherCallback)
        if (LauncherState.host === this) LauncherState.host = null
    }

    // ---- LauncherListener: what the rest of the launcher asks of the home screen

    /** Package events from LauncherApps (the action names the package broadcast). */
    override fun startActivityForUser(activityName: String?, userHandle: UserHandle?, packageName: String?) {
        if (packageName == "android.intent.action.PACKAGE_FULLY_REMOVED" && activityName != null) {
            AppsController.removePackage(this, activityName)
            reloadLayout()
        }
        loadApps()
    }

    override fun launchApps(packageName: Array<String?>?, userHandle: UserHandle?, isShortcut: Boolean, launchSource: String?) {
        loadApps()
    }

    /** The work profile's broadcasts (MANAGED_PROFILE_*): its apps come and go. */
    override fun handleIntent(intent: Intent?) {
        val user = intent?.getParcelableExtra<UserHandle>(Intent.EXTRA_USER)
        if (intent?.action == Intent.ACTION_MANAGED_PROFILE_REMOVED && user != null) {
            val um = getSystemService(Context.USER_SERVICE) as UserManager
            LauncherState.removeProfile(um.getSerialNumberForUser(user))
        }
        loadApps()
    }

    override fun refreshApps() = loadApps()

    override fun updateBadges(packageNames: Array<String?>?) {
        (drawer.adapter as? BaseAdapter)?.notifyDataSetChanged()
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
    override fun showNotification(itemInfo: ItemInfo?) {}
    // SizeSettings (home, dock) and DockBackground call these when the home grid or the dock changed.
    override fun setLocked(lock: Boolean) = reloadLayout()
    override fun setSearchEnabled(enable: Boolean) = reloadLayout()
    public override fun onPause() = super.onPause()
    public override fun onResume() = super.onResume()
    public override fun onStart() = super.onStart()
}
