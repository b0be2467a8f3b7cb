/*
 * Lets the user choose which launchable apps are locked, keeping the choice in the lockedapps
 * table, and hides that screen behind a PIN or pattern view added as a WindowManager overlay.
 * onStart calls loadPassword, which reads the password tables and then runs a chain of checks:
 * usage access in checkUsagePermission, overlay access in checkOverlayPermission, then showLock.
 * Any missing piece goes through showMessage and showPermissionPrompt to an ActionDialog, and
 * handlePermissionResult turns its answer into a settings screen, a second prompt or finishing.
 * showLock rebuilds the sorted app list and its letter bar before adding the overlay, and
 * onUnlocked removes the overlay again. A switch writes the locked flag and starts or stops
 * Passwordservice.
 */
package g.app.gl.al.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.upgrade.AppDatabase
import app.upgrade.CursorUtils
import g.app.gl.launcher.ActionDialog
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.HideDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.LockDefaults
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.locker.Passwordservice
import app.keypad.LockListener
import app.keypad.LockPanelView
import app.keypad.PinKeypadView

/**
 * Serves as the touch listener for every letter view in the bar and as the LockListener passed to
 * both lock views, which call back onUnlocked and onForgot.
 */
class LockActivity : AppCompatActivity(), android.view.View.OnTouchListener, LockListener {
    /**
     * Together with lockView this holds the overlay most recently added. removeLockView removes
     * whatever lockView refers to, so each show path calls it before these fields are replaced.
     */
    private var windowManager: WindowManager? = null
    private var lockView: LinearLayout? = null
    /**
     * Scratch objects reused by isTouchInside on every move event instead of being allocated per
     * call.
     */
    private val drawingRect: Rect = Rect()
    private val locationOnScreen: IntArray = IntArray(2)
    /**
     * Both colours are recomputed in setupAppList when the list is not empty. dimmedColor then
     * becomes accentColor at alpha 100 out of 255 and marks bar letters whose rows are off screen.
     */
    private var accentColor: Int = Color.BLACK
    private var dimmedColor: Int = 1883982667
    private var listView: ListView? = null
    private var appList: MutableList<AppDetail>? = null
    private var itemTextView: TextView? = null
    /**
     * Set to true only at the end of showLock, and no shown code clears it. After the first
     * showing, onStart re-adds the overlay directly and onStop takes it down, so returning to the
     * activity after an unlock shows the lock again.
     */
    private var lockShown: Boolean = false
    /**
     * Set when either permission check fails. loadPassword then skips checkUsagePermission, so
     * later starts do not repeat the chain of prompts.
     */
    private var permissionMissing: Boolean = false
    /**
     * getView adds one entry for each row it inflates. updateItemIcons searches these entries by
     * package to change the badge on rows that already exist.
     */
    private val itemHolders: ArrayList<ItemHolder> = ArrayList()
    /**
     * Maps an uppercase first letter to the list position of the first app that starts with it. A
     * LinkedHashMap keeps insertion order, and entries are inserted while walking the sorted list,
     * so the bar shows letters in list order.
     */
    private var letterIndex: HashMap<String, Int>? = null
    private var letterBar: LinearLayout? = null
    /**
     * barLetters has one entry per distinct letter in bar-child order. letters has one entry per
     * row and runs parallel to appList.
     */
    private var barLetters: MutableList<String>? = null
    private var letters: MutableList<String>? = null
    private var letterPopup: TextView? = null
    private var popupAnimator: ObjectAnimator? = null
    private var usePattern: Boolean = false
    private var lockSwitch: Switch? = null
    private var recoveryDialog: HideDialog? = null
    /**
     * Letter views in the same order as barLetters. onTouch and updateLetterPopup index into it.
     */
    private var letterViews: MutableList<TextView>? = null
    /**
     * Bar index of the letter touched by the last ACTION_DOWN. updateLetterPopup starts its search
     * from here.
     */
    private var lastIndex: Int = 0
    private var dialog: AlertDialog? = null
    private var choiceDialog: ListDialog? = null
    private var permissionDialog: ActionDialog? = null
    /**
     * The request codes tag the startActivityForResult calls so that onActivityResult can tell a
     * return from overlay settings apart from a return from usage-access settings.
     */
    companion object PermissionChecker {
        private val REQUEST_USAGE_STATS: Int = 100
        private val FADE_DURATION: Int = 200
        private val REQUEST_DRAW_OVERLAY = 300

        // Any failure while checking is treated as granted.
        private fun isUsageAccessGranted(context: Context): Boolean {
            try {
                val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
                // Checks the usage-stats app-op for this app's own uid and package. checkOpNoThrow
                // reports the result as a mode value instead of throwing.
                val appOpsManager: AppOpsManager = context.getSystemService("appops") as AppOpsManager
                val mode: Int = appOpsManager.checkOpNoThrow(
                    "android:get_usage_stats",
                    applicationInfo.uid,
                    applicationInfo.packageName
                )
                // Only a mode of 0 counts as granted. Any other mode leads checkUsagePermission to
                // show the usage prompt.
                return if (mode == 0) true else false
            } catch (e: Exception) {
                return true
            }
        }
    }

    /**
     * In-memory copy of the lockedapps table. loadLockedApps fills it, the item click handler
     * keeps it in step with the table, and isLocked reads it.
     */
    private var lockedPackages: MutableList<String>? = null
    /**
     * The pattern view and the PIN view both get this id, so stopFingerprint can find whichever
     * one exists and cast it according to usePattern.
     */
    private val containerId: Int = R.id.pattern_lock_view
    /**
     * Column 1 of the first passwordhide row, handed to the lock view when it is built. It stays
     * empty when no password is stored.
     */
    private var password: String = ""

    /**
     * blueprint is looked up as nullable because the content view can be either lock_activity or
     * lock_layout. setupLayout gives it an empty click listener, so while visible it takes taps.
     * showProgress shows it before each overlay, and this method hides it after an unlock.
     */
    private fun hideProgress() {
        val lockContent = findViewById<View?>(R.id.blueprint)
        if (lockContent != null) {
            lockContent.visibility = android.view.View.GONE
        }
    }

    /**
     * Removes the overlay first so it no longer covers the screen. Cancel calls showLock, which
     * rebuilds the layout and the overlay. Confirm finishes this activity and opens
     * PasswordActivity in forgot mode.
     */
    private fun showRecoveryDialog() {
        removeLockView()
        recoveryDialog = HideDialog(this, object : HideDialog.HideDialogListener {
            override fun onCancel() {
                showLock()
            }

            override fun onConfirm() {
                onBackPressed()
                openForgotPassword()
            }
        })
    }

    /**
     * Each click flips the lock state of the clicked app in both the table and lockedPackages,
     * then updates the badge on rows already built.
     */
    private fun setupItemClicks() {
        listView!!.setOnItemClickListener { parent: AdapterView<*>, itemview: View, idx: Int, item: Long ->
                val appDetail = appList!![idx]
                val packageName = appDetail.packageName
                val database = AppDatabase.writableDatabase
                // The row is deleted on every click, so the insert below can never create a
                // duplicate, and unlocking needs no further SQL.
                database.execSQL("DELETE FROM lockedapps WHERE name=?", arrayOf(packageName))

            var isLocked = false
            // The choice is based on the in-memory list, because the table row has just been
            // deleted.
            if (isLocked(packageName)) {
                lockedPackages!!.remove(packageName)
                isLocked = false
            } else {
                database.execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf(packageName))
                // Removing before adding keeps the package in the list exactly once, even if it
                // was already present.
                lockedPackages!!.remove(packageName)
                lockedPackages!!.add(packageName!!)
                isLocked = true
            }

                // Only rows that have been inflated have a holder. Rows inflated later read
                // lockedPackages directly in getView.
                updateItemIcons(packageName, isLocked)
        }
    }

    /**
     * getRealSize includes the system decoration areas, and the result is the default size of the
     * overlay.
     */
    private fun getRealScreenSize(): Point {
        val windowManager = getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val realSize = Point()
        display.getRealSize(realSize)
        return realSize
    }

    private fun createLayoutParams(): WindowManager.LayoutParams {
        val params: WindowManager.LayoutParams
        // The WIDTH and HEIGHT prefs take precedence over the real screen size whenever they are
        // stored.
        val width = LauncherState.prefs.getInt(
            "WIDTH", getRealScreenSize().x
        )
        val height = LauncherState.prefs.getInt(
            "HEIGHT", getRealScreenSize().y
        )

        val sdk: Int = Build.VERSION.SDK_INT
        val type = if (sdk >= 26) 2038 else 2003
        val flags = 201393672

        params = WindowManager.LayoutParams(
            width,
            height,
            0,
            0,
            type,
            flags,
            -3 // PixelFormat.TRANSLUCENT
        )

        // layoutInDisplayCutoutMode exists only from SDK 28 onward, which is why it is guarded.
        if (sdk >= 28) {
            params.layoutInDisplayCutoutMode = 1
        }

        params.gravity = 8388659 // Gravity.TOP or Gravity.START (8388659)
        return params
    }

    /**
     * A positive answer for an overlay or usage action opens the matching settings screen with a
     * request code, and onActivityResult resumes the chain from there. A positive set_passwords
     * answer opens PasswordActivity without waiting for a result. A negative answer to allow_*
     * shows a second caution prompt with the matching no_* action, and declining that prompt or
     * set_passwords finishes the activity. For example, declining allow_usage_stats shows
     * allow_usage_docs with no_usage_stats, and declining again ends the activity through
     * onBackPressed.
     */
    private fun handlePermissionResult(granted: Boolean, action: String) {
        if (granted) {
            val intent: Intent
            val requestCode: Int

            when (action) {
                "no_draw_overlay", "allow_draw_overlay" -> {
                    intent = Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    requestCode = REQUEST_DRAW_OVERLAY
                }
                "no_usage_stats", "allow_usage_stats" -> {
                    intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    requestCode = REQUEST_USAGE_STATS
                }
                "set_passwords" -> {
                    intent = Intent(applicationContext, PasswordActivity::class.java)
                    setIntent(intent)
                    startActivity(intent)
                    return
                }
                else -> return
            }

            startActivityForResult(intent, requestCode)
        } else {
            when (action) {
                "no_draw_overlay", "set_passwords", "no_usage_stats" -> onBackPressed()
                "allow_usage_stats" -> showPermissionDialog(
                    getString(R.string.allow_usage_docs),
                    getString(R.string.caution),
                    "no_usage_stats"
                )
                "allow_draw_overlay" -> showPermissionDialog(
                    getString(R.string.allow_draw_overlay_description),
                    getString(R.string.caution),
                    "no_draw_overlay"
                )
            }
        }
    }

    private fun showProgress() {
        val lockContent = findViewById<View?>(R.id.blueprint)
        if (lockContent != null) {
            lockContent.visibility = android.view.View.VISIBLE
        }
    }

    private fun isLocked(packageName: String?): Boolean {
        return lockedPackages!!.contains(packageName)
    }

    private fun initLetterBar() {
        letterBar = findViewById(R.id.letter_bar)
        val displayMetrics = DisplayMetrics()
        getWindowManager().defaultDisplay.getMetrics(displayMetrics)
        // Leaves 70dp of the display height unused before dividing the remaining space among the
        // letters.
        val height = displayMetrics.heightPixels - dpToPx(70)
        letterBar!!.removeAllViews()

        barLetters = ArrayList(letterIndex!!.keys)

        // Starts a fresh list so that letterViews matches the children added below, index for
        // index.
        letterViews = null
        letterViews = ArrayList()

        if (!barLetters!!.isEmpty()) {
            val letterCount = barLetters!!.size

            // Every letter gets an equal share of the height, capped at 25dp. For example, at
            // density 3 a 2000px display leaves 2000 - 210 = 1790px. With 26 letters each gets
            // 68px, which is under the 75px cap. With 10 letters each would get 179px and be
            // capped to 75px.
            val letterHeight = (height / letterCount).let { h ->
                if (h > dpToPx(25)) dpToPx(25) else h
            }

            barLetters!!.forEach { letter ->
                val textView = layoutInflater
                    .inflate(R.layout.letter_view, null) as TextView

                textView.text = letter

                // Routes presses and drags on each letter to onTouch.
                textView.setOnTouchListener(this)
                letterBar!!.addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, letterHeight))
                letterViews!!.add(textView)
            }
        }
    }

    /**
     * toInt truncates the result toward zero, so 1.5dp at density 1 becomes 1px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    private fun showPopup() {
        val textView = letterPopup ?: return
        // A fade-out cancelled here hides the popup, so it is shown after the cancel.
        popupAnimator?.cancel()
        textView.visibility = View.VISIBLE
        // Always fades in over 100ms starting from alpha 0, whatever the current alpha is.
        popupAnimator = ObjectAnimator.ofFloat(textView, "alpha", 0f, 1f).setDuration(100).apply {
            start()
        }
    }

    /**
     * Public and called by setupLayout. It rebuilds the list, the letter tables, the adapter and
     * the letter bar each time.
     */
    fun setupAppList() {
        appList = ArrayList()
        letters = ArrayList()
        letterIndex = LinkedHashMap()

        // When LauncherState has a host, the list comes from launcher state: hidden apps only
        // while the drawer is closed, plus widget entries that are neither the folder package nor
        // inside a folder. Without a host, the installed launcher activities are queried.
        LauncherState.let { config ->
            if (config.host != null) {
                if (!config.drawerOpen) {
                    appList!!.addAll(config.hiddenApps!!)
                }

                config.widgets!!.forEach { widget ->
                    if (
                        widget.key != LauncherState.folderPackage &&
                        widget.folder == null
                    ) {
                        appList!!.add(widget)
                    }
                }
            } else {
                loadInstalledApps()
            }
        }

        // Sorts by label, ignoring case, before the letters are computed, so letterIndex points at
        // the first row of each group of letters.
        appList!!.sortWith(NameComparator)

        listView = findViewById(R.id.lockerlist)
        letterPopup = findViewById(R.id.letter_popup)

        // With no apps the adapter is cleared and the letter bar and scroll listener are skipped,
        // so nothing reads the empty letter tables.
        if (appList!!.size < 1) {
            listView!!.adapter = null
        } else {
            appList!!.forEachIndexed { index, appDetail ->
                val label = appDetail.label!!
                // Every label must be non-null and non-empty, because substring(0, 1) throws on an
                // empty string.
                val firstLetter = label.substring(0, 1).uppercase()
                letters!!.add(firstLetter)
                // Only the first row for each letter records an index. For example, the sorted
                // labels Apple, avast and Bank give letters A, A, B and the index A→0, B→2.
                if (letterIndex!![firstLetter] == null) {
                    letterIndex!![firstLetter] = index
                }
            }

            accentColor = ThemeHelper.getTextColorFor(LauncherState.prefs.getInt("THEME", 0))
            dimmedColor = Color.argb(100, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
            listView!!.adapter = AppListAdapter(this@LockActivity)

            initLetterBar()
            setupScrollListener()
            listView!!.smoothScrollToPosition(0)
        }
    }

    private fun setupScrollListener() {
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView?, firstVisible: Int, visibleCount: Int, totalCount: Int) {
                val endVisible = firstVisible + visibleCount
                // Each scroll callback repaints the whole bar. Every child is dimmed first, so
                // letters whose rows have left the screen lose their accent.
                val letterCount = barLetters!!.size
                for (i in 0 until letterCount) {
                    (letterBar!!.getChildAt(i) as TextView).setTextColor(dimmedColor)
                }
                // letters holds one first letter per row, so indexOf maps each visible row to its
                // bar entry. Example: visible rows "Apple", "avast" and "Bank" accent A and B, and
                // every other letter stays at dimmedColor.
                for (i in firstVisible until endVisible) {
                    val index = barLetters!!.indexOf(letters!![i])
                    (letterBar!!.getChildAt(index) as TextView).setTextColor(accentColor)
                }
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }
        })
    }

    /**
     * Stops the service and then starts it again through startPasswordService, so it begins fresh
     * with the current database state.
     */
    private fun restartPasswordService() {
        stopService(Intent(this@LockActivity, Passwordservice::class.java))
        startPasswordService()
    }

    private fun startPasswordService() {
        // From SDK 26 this start goes through startForegroundService, which the platform requires
        // when starting a service from the background.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }

    private fun loadInstalledApps() {
        // Any exception ends the whole query. appList keeps whatever entries were added before the
        // exception.
        try {
            val pm = packageManager
            appList?.clear()

            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }

            // Lists every activity that has a MAIN/LAUNCHER filter, so a package with several
            // launcher activities appears once for each of them.
            pm.queryIntentActivities(intent, 0).forEach { resolveInfo ->
                val app = AppDetail()
                val activityInfo = resolveInfo.activityInfo
                app.setPackageName(activityInfo.packageName)

                // собственный пакет пропускаем
                if (app.packageName != packageName) {
                    app.setLabel(activityInfo.loadLabel(pm).toString())
                    app.setClassName(activityInfo.name)
                    // Loads the activity's icon resource from its owning package. If that gives
                    // null, the activity's default icon is loaded instead.
                    app.setIcon(
                        pm.getDrawable(
                            app.packageName!!,
                            activityInfo.iconResource,
                            pm.getApplicationInfo(app.packageName!!, 0)
                        )
                    )
                    if (app.icon == null) {
                        app.setIcon(activityInfo.loadIcon(pm))
                    }

                    appList!!.add(app)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Sets or clears the badge on every holder whose package matches. More than one holder can
     * match if a package has several rows.
     */
    private fun updateItemIcons(packageName: String?, isLocked: Boolean) {
        itemHolders.forEach { holder ->
            if (holder.getPackageName() == packageName) {
                val iconView = holder.getImageView()!!
                if (isLocked) {
                    iconView.setImageResource(R.drawable.lock)
                } else {
                    iconView.setImageDrawable(null)
                }
            }
        }
    }

    private inner class AppListAdapter(context: android.content.Context) :
        ArrayAdapter<AppDetail?>(context, R.layout.log_item, appList!!) {
        private var iconView: ImageView? = null

        /**
         * Because each position is its own view type, the ListView only hands back a convertView
         * that was built for that same position. That is why getView fills a row only once, when
         * it is inflated.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getViewTypeCount(): Int {
            return getCount()
        }

        override fun getItem(position: Int): AppDetail? {
            return appList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return appList!!.size
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var rowView: View = convertView ?: run {
                layoutInflater.inflate(R.layout.log_item, null, false)
            }

            // Only rows inflated here are filled in and registered in itemHolders. A recycled view
            // already shows its own position's data, and later lock changes reach it through
            // updateItemIcons.
            if (convertView == null) {
                val imageView = rowView.findViewById<ImageView>(R.id.imgview)
                // Tints the badge with accentColor, so the lock drawable takes the theme's text
                // colour.
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
                val itemHolder = ItemHolder()
                itemHolder.setPackageName(appList!![position].packageName)
                itemHolder.setImageView(imageView)
                itemHolders.add(itemHolder)

                // Shows the badge from lockedPackages when the row is built, so loadLockedApps
                // must run before the adapter is attached.
                if (isLocked(appList!![position].packageName)) {
                    imageView.setImageResource(R.drawable.lock)
                }

                try {
                    iconView = rowView.findViewById(R.id.appicon)
                    iconView!!.setImageDrawable(appList!![position].icon)
                } catch (ignored: Exception) {
                    // If setting the icon throws, a placeholder image is shown in its place.
                    iconView!!.setImageResource(R.drawable.no_image)
                }

                try {
                    itemTextView = rowView.findViewById<TextView>(R.id.apptext)
                    itemTextView!!.text = appList!![position].label
                    itemTextView!!.setTextColor(accentColor)
                } catch (ignored: Exception) {
                    itemTextView!!.setText(R.string.app_removed)
                }
            }
            return rowView
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Loads the prefs and applies the theme before super.onCreate, because a theme has to be
        // set before the window is created.
        LauncherState.initPrefs(this)
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(bundle)
        // Opens both databases that onDestroy closes. All later table reads and writes depend on
        // them.
        AppDatabase.init(this)
        AppDatabase.initPasswords(this)
        setContentView(R.layout.lock_activity)
        setupActionBar()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    override fun onDestroy() {
        // Takes down the overlay before closing the databases opened in onCreate.
        removeLockView()
        AppDatabase.close()
        AppDatabase.closePasswords()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // On a later start the overlay is rebuilt from the stored password and mode without
        // reading the tables or checking permissions again. The first start goes through
        // loadPassword and the whole chain of checks.
        if (lockShown) {
            removeLockView()
            if (usePattern) {
                showPatternLock()
            } else {
                showPinLock()
            }
        } else {
            loadPassword()
        }
    }

    override fun onStop() {
        // The overlay exists only while the activity is started. onStart adds it back.
        if (lockShown) {
            removeLockView()
        }
        try {
            val button = lockSwitch
            // If the switch is on, leaving the screen restarts Passwordservice so it works from
            // the current table contents.
            if (button != null && button.isChecked) {
                restartPasswordService()
            }
        } catch (e: Exception) {
        }
        super.onStop()
    }

    /**
     * Both passwordhide and password need at least one row. From passwordhide, column 0 gives the
     * mode (non-zero means pattern) and column 1 gives the password. If either table is empty, the
     * flag is cleared and the set_passwords prompt is shown.
     */
    private fun loadPassword() {
        val cursor = AppDatabase.passwordDatabase.rawQuery("SELECT * FROM passwordhide", null)
        if (CursorUtils.isEmpty(cursor)) {
            password = ""
            showMessage(R.string.no_password)
            // Sets locked.no to 0, the value setupSwitch reads as an unchecked switch.
            AppDatabase.writableDatabase.execSQL("UPDATE locked SET no=0")
            cursor.close()
            return
        }
        if (cursor.moveToNext()) {
            usePattern = cursor.getInt(0) != 0
            password = cursor.getString(1)
        }
        cursor.close()

        val cursor1 = AppDatabase.passwordDatabase.rawQuery("SELECT * FROM password", null)
        if (cursor1.count <= 0) {
            password = ""
            showMessage(R.string.no_password)
            AppDatabase.writableDatabase.execSQL("UPDATE locked SET no=0")
            cursor1.close()
            return
        }

        // The permission chain runs only while no check has failed. After a failure, only the
        // buttons of the prompt move the flow on.
        if (!permissionMissing) {
            checkUsagePermission()
        }
        cursor1.close()
    }

    private fun checkOverlayPermission() {
        // Before SDK 23, overlay permission is granted at install time, so the lock is shown
        // straight away.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(applicationContext)) {
            permissionMissing = true
            showMessage(R.string.permission_error_settings)
        } else {
            showLock()
        }
    }

    private fun checkUsagePermission() {
        // Below SDK 22 usage access is not checked at all, and the lock is shown directly.
        if (Build.VERSION.SDK_INT < 22) {
            showLock()
            return
        }

        // Usage access is checked before overlay access. A failure also clears the flag and stops
        // Passwordservice before the allow_usage_stats prompt appears.
        if (!PermissionChecker.isUsageAccessGranted(this)) {
            permissionMissing = true
            showMessage(R.string.allow_usage_description)
            AppDatabase.writableDatabase.execSQL("UPDATE locked SET no=0")
            stopService(Intent(this@LockActivity, Passwordservice::class.java))
        } else {
            checkOverlayPermission()
        }
    }

    /**
     * On SDK 23 and later it goes straight to the usage dialog. Older releases first offer a
     * choice between the usage dialog and the help text.
     */
    fun helpinLock(view: View) {
        if (Build.VERSION.SDK_INT >= 23) {
            showUsageDialog()
        } else {
            showHelpChoice()
        }
    }

    private fun showHelpChoice() {
        val items = arrayOf(getString(R.string.lock_help_usage), getString(R.string.lock_help_message))
        // Dismisses any earlier choice dialog before building a new one, so repeated taps never
        // stack dialogs.
        choiceDialog?.dismiss()
        choiceDialog = ListDialog(this, object : ListDialog.ChoiceListener {
            override fun onCancel(dialog: ListDialog) {
            }

            override fun onItemSelected(dialog: ListDialog, which: Int, whichone: String) {
                // Index 0 is the usage entry in items. Any other index shows the help text.
                if (which == 0) {
                    showUsageDialog()
                } else {
                    showHelpDialog()
                }
            }
        }, null, false, 0, items, null, "locker")
        choiceDialog!!.show()
    }

    private fun showHelpDialog() {
        val view = layoutInflater.inflate(R.layout.permission_layout, null, false).apply {
            setBackgroundColor(Color.WHITE)
        }

        view.findViewById<TextView>(R.id.cry_title_tview).apply {
            setTextColor(Color.BLACK)
            setText(R.string.lock_help_title)
        }

        view.findViewById<TextView>(R.id.cry_content_tview).apply {
            setText(R.string.lock_help_message)
            setTextColor(Color.BLACK)
        }

        view.findViewById<Button>(R.id.cry_ok_button).apply {
            setTextColor(Color.BLACK)
            setText(R.string.ok)
            setOnClickListener { dialog!!.cancel() }
        }

        // INVISIBLE keeps the cancel button's space in the layout, while the help dialog offers
        // only OK.
        view.findViewById<View>(R.id.cry_cancel_button).visibility = View.INVISIBLE

        // Cancels the earlier dialog before replacing the field, so the help and usage dialogs are
        // never open together.
        dialog?.cancel()
        dialog = AlertDialog.Builder(this, 5)
            .setView(view)
            .create()
            .also { it.show() }
    }

    private fun showUsageDialog() {
        val view = layoutInflater.inflate(R.layout.permission_layout, null, false).apply {
            setBackgroundColor(Color.WHITE)
        }

        view.findViewById<TextView>(R.id.cry_title_tview).apply {
            setTextColor(Color.BLACK)
            setText(R.string.allow_usage_title)
        }

        view.findViewById<TextView>(R.id.cry_content_tview).apply {
            setText(R.string.allow_usage_content)
            setTextColor(Color.BLACK)
        }

        view.findViewById<Button>(R.id.cry_ok_button).apply {
            setTextColor(Color.BLACK)
            setText(R.string.action_settings)
            setOnClickListener { openAppDetailsSettings() }
        }

        view.findViewById<Button>(R.id.cry_cancel_button).apply {
            setTextColor(Color.BLACK)
            setText(R.string.cancel)
            setOnClickListener { onUsageDialogCancel() }
        }

        dialog?.cancel()
        dialog = AlertDialog.Builder(this, 5)
            .setView(view)
            .create()
            .also { it.show() }
    }

    /**
     * Opens this app's details screen in system settings and closes the usage dialog.
     */
    private fun openAppDetailsSettings() {
        val uri = Uri.parse("package:$packageName")
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
        dialog!!.cancel()
    }

    private fun onUsageDialogCancel() {
        dialog!!.cancel()
    }

    private fun openForgotPassword() {
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        // The extra key forgotted with the value opened is what sets this start apart from the
        // set_passwords path, which passes no extras.
        bundle.putString("forgotted", "opened")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun showLock() {
        // setupLayout replaces the content view and reloads the table data on every call, so
        // cancelling the recovery dialog also rebuilds the list. removeLockView then drops any old
        // overlay before a new one is added.
        setupLayout()
        removeLockView()
        if (usePattern) {
            showPatternLock()
        } else {
            showPinLock()
        }
        lockShown = true
    }

    private fun showPatternLock() {
        // Shows blueprint so the list cannot be tapped until onUnlocked hides it again.
        showProgress()

        windowManager = getSystemService("window") as WindowManager
        lockView = null
        lockView = LayoutInflater.from(applicationContext).inflate(R.layout.progress_dialog_lite, null, false) as LinearLayout

        val patternLockView = LockPanelView(this)
        patternLockView.id = containerId

        // Passes the theme, vibrate, hide-pattern, fingerprint and background prefs, each with the
        // default given here when not stored. The PIN view gets a fixed false in the hide-pattern
        // position.
        patternLockView.setup(
            this,
            password,
            LauncherState.prefs.getInt("THEME", 0),
            LauncherState.prefs.getBoolean("VIBRATEPATTERN", false),
            LauncherState.prefs.getBoolean("HIDEPATTERN", false),
            LauncherState.prefs.getBoolean("FINGER_LOCK", true),
            LauncherState.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )

        patternLockView.setupWithLogo(
            this,
            HomeActivity.lockInfo(),
            LockDefaults.info()
        )

        val contentContainer = lockView!!.findViewById<LinearLayout>(R.id.lock_content_container)

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        contentContainer.addView(patternLockView, layoutParams)

        patternLockView.attachParentClickListener()

        try {
            // If adding the overlay fails, the locked flag is cleared and the activity finishes,
            // so the list is never left uncovered.
            windowManager!!.addView(lockView, createLayoutParams())
        } catch (e: Exception) {
            AppDatabase.writableDatabase.execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    private fun showPinLock() {
        showProgress()

        windowManager = getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
        val inflater = LayoutInflater.from(applicationContext)

        lockView = inflater.inflate(R.layout.progress_dialog_lite, null, false) as LinearLayout

        val pinKeypadView = PinKeypadView(this)
        pinKeypadView.id = containerId

        // Takes the same arguments as the pattern setup, except that the hide flag is always
        // false.
        pinKeypadView.setup(
            this,
            password,
            LauncherState.prefs.getInt("THEME", 0),
            LauncherState.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            LauncherState.prefs.getBoolean("FINGER_LOCK", true),
            LauncherState.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )

        pinKeypadView.initializeWithImage(
            this,
            HomeActivity.lockInfo(),
            LockDefaults.info()
        )

        val contentContainer = lockView!!.findViewById<LinearLayout>(R.id.lock_content_container)
        contentContainer.addView(
            pinKeypadView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )

        pinKeypadView.setParentClickListener()

        try {
            // A failure is handled the same way as in showPatternLock: the flag is cleared and the
            // activity finishes.
            windowManager!!.addView(lockView, createLayoutParams())
        } catch (e: Exception) {
            AppDatabase.writableDatabase.execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    /**
     * This is called before any overlay exists, while windowManager is still null, and after the
     * overlay is gone. The caught exception lets it be called repeatedly. stopFingerprint runs
     * only after a successful removal.
     */
    private fun removeLockView() {
        try {
            windowManager!!.removeView(lockView)
            stopFingerprint()
        } catch (e: Exception) {
        }
    }

    private fun stopFingerprint() {
        // Reads lockView, so it must run before a show path replaces that field. The cast below
        // assumes usePattern still matches the kind of view that was built.
        val view = lockView ?: return
        val container = view.findViewById<View>(R.id.lock_content_container)
        if (usePattern) {
            (container.findViewById<View>(containerId) as LockPanelView).stopFingerprintListening()
        } else {
            (container.findViewById<View>(containerId) as PinKeypadView).stopFingerprint()
        }
    }

    private fun showMessage(messageText: Int) {
        showPermissionPrompt(getString(messageText))
    }

    /**
     * Public. It matches msg against the resolved text of five string resources to choose the
     * description and action, so msg must be exactly one of those texts, and any other text shows
     * nothing. For example, showMessage(R.string.no_password) matches error and shows the
     * set_passwords prompt. If two resources resolve to the same text, the first matching branch
     * wins.
     */
    fun showPermissionPrompt(msg: String) {
        val overlayTitle = getString(R.string.permission_error_settings)
        val usageErrorTitle = getString(R.string.allow_usage_description)
        val overlayTitleSetting = getString(R.string.allow_draw_overlay_description)
        val usageTodo = getString(R.string.allow_usage_docs)
        val error = getString(R.string.no_password)
        val desc: String
        val action: String
        when (msg) {
            overlayTitleSetting -> {
                desc = getString(R.string.caution)
                action = "no_draw_overlay"
            }
            usageTodo -> {
                desc = getString(R.string.caution)
                action = "no_usage_stats"
            }
            error -> {
                desc = getString(R.string.set_passwords_message)
                action = "set_passwords"
            }
            overlayTitle -> {
                desc = getString(R.string.allow_permissions)
                action = "allow_draw_overlay"
            }
            usageErrorTitle -> {
                desc = getString(R.string.allow_permissions)
                action = "allow_usage_stats"
            }
            else -> return
        }
        showPermissionDialog(msg, desc, action)
    }

    private fun showPermissionDialog(message: String, desc: String, action: String) {
        // Dismisses any open prompt first. The new one cannot be cancelled, so the user must give
        // an answer, and that answer reaches handlePermissionResult together with the action
        // captured here.
        permissionDialog?.dismiss()
        permissionDialog = ActionDialog(this, object : ActionDialog.ResultListener {
            override fun onResult(dialog: ActionDialog, result: Boolean, whichone: String) {
                handlePermissionResult(result, action)
            }
        }, message, desc, action, LauncherState.prefs)
        permissionDialog!!.setCancelable(false)
        permissionDialog!!.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from overlay settings, the lock is shown if overlays are now allowed.
        // Otherwise the flag is cleared and the activity finishes.
        if (requestCode == REQUEST_DRAW_OVERLAY) {
            val next: () -> Unit = if (Settings.canDrawOverlays(applicationContext)) {
                {
                    showLock()
                }
            } else {
                {
                    AppDatabase.writableDatabase.execSQL("UPDATE locked SET no=0")
                    finish()
                }
            }
            next()
            return
        }

        // On return from usage settings, missing access gives the allow_usage_docs prompt, whose
        // decline ends the activity. Granted access continues to the overlay check.
        if (requestCode == REQUEST_USAGE_STATS) {
            if (!PermissionChecker.isUsageAccessGranted(this)) {
                showMessage(R.string.allow_usage_docs)
            } else {
                checkOverlayPermission()
            }
        }
    }

    /**
     * Also used as the exit path by prompts and the recovery dialog. It dismisses any prompt and
     * finishes without calling super.
     */
    override fun onBackPressed() {
        permissionDialog?.dismiss()
        finish()
    }

    /**
     * Called by the lock view when the entry is correct. It removes the overlay and hides
     * blueprint, leaving the list usable.
     */
    override fun onUnlocked() {
        removeLockView()
        hideProgress()
    }

    override fun onForgot() {
        showRecoveryDialog()
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event == null) return false
        when (event.action) {
            MotionEvent.ACTION_CANCEL -> hidePopup()
            MotionEvent.ACTION_DOWN -> {
                // Stores the bar index of the pressed letter for later move events to search from.
                val index = letterViews!!.indexOf(view)
                lastIndex = index
                val letter = (view as TextView).text.toString()

                letterPopup?.text = letter
                showPopup()

                // Every bar letter comes from the keys of letterIndex, so this lookup finds an
                // entry.
                val position = letterIndex!![letter]!!
                listView!!.smoothScrollToPositionFromTop(position, 0, 0)
            }
            // event.y is measured inside the pressed letter view, so a negative value means the
            // finger is above it and the search runs upward. rawY is in screen coordinates, which
            // is what isTouchInside compares against.
            MotionEvent.ACTION_MOVE -> updateLetterPopup(event.y < 0f, event.rawY.toInt())
            MotionEvent.ACTION_UP -> hidePopup()
        }
        // Every event is consumed so that the bar gets the complete gesture.
        return true
    }

    private fun hidePopup() {
        letterPopup?.let {
            // Cancels the current fade first. Its listener may hide the popup, and the new fade
            // always starts from alpha 1.
            popupAnimator?.cancel()
            popupAnimator = ObjectAnimator.ofFloat(it, "alpha", 1f, 0f).setDuration(FADE_DURATION.toLong())

            popupAnimator!!.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    // Cancel and normal end both hide the popup and clear the field, so the next
                    // showPopup finds no running animator.
                    letterPopup!!.visibility = View.INVISIBLE
                    popupAnimator = null
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    letterPopup!!.visibility = View.INVISIBLE
                    popupAnimator = null
                }
            })

            popupAnimator!!.start()
        }
    }

    /**
     * Scans from lastIndex toward the top or the bottom and acts on the first letter whose bounds
     * contain y. lastIndex is not updated here, so every move searches from the letter first
     * pressed. For example, pressing C at index 2 and dragging down to E checks C, D and E and
     * stops at E. If no letter contains y, nothing changes.
     */
    private fun updateLetterPopup(isBackward: Boolean, y: Int) {
        val list = if (isBackward) {
            (lastIndex downTo 0).map { letterViews!![it] }
        } else {
            (lastIndex until letterViews!!.size).map { letterViews!![it] }
        }
        for (view in list) {
            if (!isTouchInside(view, y)) continue

            val popup = letterPopup
            if (popup != null) {
                popup.text = view.text.toString()
            }

            val position = letterIndex!![view.text.toString()]!!
            listView!!.smoothScrollToPositionFromTop(position, 0, 0)
            return
        }
    }

    /**
     * Moves the view's local drawing rect into screen coordinates and tests it at its horizontal
     * centre, so only the vertical position of the touch matters.
     */
    private fun isTouchInside(view: View, yPos: Int): Boolean {
        view.getDrawingRect(drawingRect)
        view.getLocationOnScreen(locationOnScreen)
        drawingRect.offset(locationOnScreen[0], locationOnScreen[1])
        return drawingRect.contains(drawingRect.centerX(), yPos)
    }

    private fun setupLayout() {
        // The order matters: lockedPackages must be loaded before the adapter in setupAppList
        // calls isLocked, and listView must exist before setupItemClicks uses it.
        setContentView(R.layout.lock_layout)
        findViewById<View>(R.id.blueprint)?.setOnClickListener { }

        setupBackground()
        setupSwitch()
        loadLockedApps()
        setupAppList()
        setupItemClicks()
        if (LauncherState.hasMultipleProfiles()) {
            Toast.makeText(this, getString(R.string.multiple_profiles), Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupBackground() {
        findViewById<View>(R.id.root_view).setBackgroundColor(ThemeHelper.getHighlightColor())
    }

    private fun loadLockedApps() {
        lockedPackages = ArrayList()
        val cursor = AppDatabase.writableDatabase.rawQuery("SELECT * FROM lockedapps", null)
        // Column 0 of each row is a package name. With no rows, lockedPackages stays empty.
        if (CursorUtils.hasRows(cursor)) {
            while (cursor.moveToNext()) {
                lockedPackages!!.add(cursor.getString(0))
            }
        }
        cursor.close()
    }

    private fun setupSwitch() {
        lockSwitch = findViewById<Switch>(R.id.password_hide_switch)
        val cursor = AppDatabase.writableDatabase.rawQuery("SELECT * FROM locked", null)
        // The switch is checked only when column 0 of the first locked row equals 1. Setting it
        // before the listener is attached means the initial state neither writes back nor starts
        // the service.
        if (CursorUtils.hasRows(cursor) && cursor.moveToNext()) {
            val flag = cursor.getInt(0) == 1
            lockSwitch!!.isChecked = flag
        }
        cursor.close()
        lockSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            val database = AppDatabase.writableDatabase
            // Turning the switch on writes 1 and starts Passwordservice. Turning it off writes 0
            // and stops the service.
            if (isChecked) {
                database.execSQL("UPDATE locked SET no=1")
                startPasswordService()
                return@setOnCheckedChangeListener
            }
            database.execSQL("UPDATE locked SET no=0")
            stopService(Intent(this@LockActivity, Passwordservice::class.java))
        }
    }

    /**
     * Links a package name to the badge ImageView of the row built for it.
     */
    private class ItemHolder {
        private var appPackage: String? = null
        private var lockIcon: ImageView? = null

        fun getImageView(): ImageView? {
            return lockIcon
        }

        fun getPackageName(): String? {
            return appPackage
        }

        fun setImageView(imageView: ImageView?) {
            lockIcon = imageView
        }

        fun setPackageName(packageName: String?) {
            appPackage = packageName
        }
    }

    private object NameComparator : Comparator<AppDetail> {
        /**
         * Compares labels while ignoring case. Both labels must be non-null.
         */
        override fun compare(first: AppDetail, second: AppDetail): Int {
            val label = first.label!!
            val detailLabel = second.label!!
            return label.compareTo(detailLabel, ignoreCase = true)
        }
    }
}
