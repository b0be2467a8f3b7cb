/*
 * Holds launcher-wide state in one process-wide object: app lists, grid sizes, profile user
 * handles, the preference store and the LauncherApps service. It also holds receivers and a
 * LauncherApps callback that forward package, screen and badge events to the current host.
 * initPrefs must run before anything reads sp or launcherApps, because both are lateinit. Packages
 * in other user profiles are keyed as "#profileId$package". parseKey, splitPackageKey,
 * formatPackageKey and launchComponent convert between that key and a package plus profile id, and
 * resolveUserHandle maps the id to a UserHandle.
 */
package g.app.gl.launcher

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.widget.ImageView
import androidx.preference.PreferenceManager
import app.dock.ItemInfo
import listeners.ItemClickListener
import listeners.ItemLongClickListener

/**
 * Central store for launcher-wide state accessors and UI callbacks.
 */
internal object LauncherState {
    var dockApps: MutableList<AppItem> = ArrayList()
    var pinnedApps: MutableList<Any?>? = ArrayList<Any?>()
    var apps: MutableList<AppDetail>? = ArrayList<AppDetail>()
    var dockPages: MutableList<AppItem> = ArrayList()
    var recentApps: MutableList<AppDetail>? = null
    var itemList: MutableList<Any?>? = null
    var entryList: MutableList<Any?>? = null
    var extraItems: MutableList<Any?>? = null
    var listCache: MutableList<Any?>? = null
    var itemMap: MutableMap<Any?, Any?>? = null
    /**
     * A single flag covering all profiles: updateProfileState overwrites it, so it reflects
     * whichever non-null profile was updated last.
     */
    var profileLocked: Boolean = false
    /** While true, GestureHomeList also lists the gestures of hidden apps and shortcuts. */
    var isShowingHidden: Boolean = false
    var wallpaper: Bitmap? = null
    var sortedApps: MutableList<ArrayList<AppDetail>>? = null
    var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    lateinit var sp: SharedPreferences
    /**
     * An alias for sp; reading it before initPrefs throws, just as reading sp does.
     */
    var prefs: SharedPreferences
        get() = sp
        set(value) {
            sp = value
        }
    /**
     * Returns the object itself, for callers that expect an instance.
     */
    val instance: LauncherState
        get() = this
    val labelMap: MutableMap<String, AppDetail> = HashMap()
    val widgets: MutableList<AppDetail> = ArrayList()
    // The apps in table hide, which the drawer leaves out and the Hidden screen shows.
    var hiddenApps: MutableList<AppDetail>? = ArrayList()
    val favorites: MutableList<AppDetail> = ArrayList()
    var currentFolder: String? = null
    var drawerOpen: Boolean = false
    var picker: ItemClickListener.ClickCallback? = null
    var host: LauncherListener? = null
    lateinit var repository: AppRepository
    /**
     * Lets callers check for the lateinit repository instead of risking an exception on access.
     */
    fun isRepositoryReady(): Boolean = ::repository.isInitialized
    lateinit var launcherApps: LauncherApps
    var pendingAction: ItemLongClickListener.LongClickCallback? = null
    var drawerConfig: IconPackLoader? = null

    var cellSize: Int = 0

    var iconSize: Int = 0

    var slotCount: Int = 15

    var maxPages: Int = 10

    var maxItems: Int = 10

    val minColumns: Int = 4

    var rowCount: Int = 0

    var pageRows: Int = 1

    var layoutMode: Int = 1

    /**
     * Keyed by profile id, with null as the device's own user. Insertion order is kept, so
     * removeProfile writes ids in the order they were added.
     */
    val userHandles: MutableMap<Long?, UserHandle?> =
        LinkedHashMap<Long?, UserHandle?>()

    // Launcher package name.
    val appPackage: String = "g.app.gl.al"

    // Folder component package.
    val folderPackage: String = "g.glauncher.folder"

    // Contact search package.
    val searchPackage: String = "g.gl.contactsearch"

    // Format of a profile-qualified package key: #profileId$packageName
    private val keyFormat: String = "#%s$%s"
    val noneLabel: String = "None"

    val homeKey: String = "HOME"

    val drawerKey: String = "DRAWER"

    val dragRequestCode: Int = 68

    // Heights in dp that the home pages (the page indicator) and the drawer (its header) take
    // beside their grids.
    val homeExtraHeight: Int = 20
    /**
     * Matches the drawer header height, so the drawer grid gets the screen height minus this many
     * dp.
     */
    val drawerExtraHeight: Int = 68

    val shortcutMarker: String = "!sh!"
    val shortcutDoubleMarker: String = "!sh!!"
    val bangMarker: String = "!"

    // A widget item's cname is this prefix followed by the provider's class name.
    val widgetProviderPrefix: String
        get() = bangMarker
    val doubleBang: String = "!!"
    val bracketMarker: String = "[!]"
    val plusMarker: String = "+"
    val doublePlus: String = "++"
    val triplePlus: String = "+++"

    val plusSeparator: String = "+"

    val secondKey: String = "second"

    /**
     * Each override forwards to host with an action string naming the event, and does nothing
     * while host is null. Exceptions are logged and not rethrown, so a failing host does not
     * escape into the LauncherApps callback. Suspend and unsuspend events are ignored.
     */
    val launcherCallback: LauncherApps.Callback? = object : LauncherApps.Callback() {
        override fun onPackageRemoved(pkg: String?, user: UserHandle?) {
            try {
                host?.onPackageEvent(
                    pkg,
                    user,
                    "android.intent.action.PACKAGE_FULLY_REMOVED"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackageAdded(pkg: String?, user: UserHandle?) {
            try {
                host?.onPackageEvent(
                    pkg,
                    user,
                    "android.intent.action.PACKAGE_ADDED"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackageChanged(pkg: String?, user: UserHandle?) {
            try {
                host?.onPackageEvent(
                    pkg,
                    user,
                    "android.intent.action.PACKAGE_CHANGED"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        // Sends the whole package list at once, together with the replacing flag, rather than one
        // event per package.
        override fun onPackagesAvailable(
            pkgList: Array<String?>?,
            user: UserHandle?,
            replacing: Boolean
        ) {
            try {
                host?.onPackagesAvailabilityChanged(
                    pkgList,
                    user,
                    replacing,
                    "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackagesUnavailable(
            pkgList: Array<String?>?,
            user: UserHandle?,
            replacing: Boolean
        ) {
            try {
                host?.onPackagesAvailabilityChanged(
                    pkgList,
                    user,
                    replacing,
                    "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackagesSuspended(pkgList: Array<String?>?, user: UserHandle?) {
        }

        override fun onPackagesUnsuspended(pkgList: Array<String?>?, user: UserHandle?) {
        }
    }

    // Broadcast for Screen On
    val screenOnReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        // Only ACTION_SCREEN_ON triggers work: the host reloads its layout. Other actions and a
        // null action are ignored.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == null) return

            when (intent.getAction()) {
                Intent.ACTION_SCREEN_ON -> {
                    host?.reloadLayout()
                }

                else -> {}
            }
        }
    }

    // Listening for Notification Count and App Badging count
    val badgeReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        // Routes by action: BADGE_COUNT_UPDATE goes to BadgeCountReceiver, and every other
        // non-null action goes to NotificationCountHandler. A new handler object is created for
        // each intent.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == null) return

            if (intent.getAction() == "android.intent.action.BADGE_COUNT_UPDATE") {
                BadgeCountReceiver().onBadgeIntent(intent)
            } else {
                NotificationCountHandler().onNotificationIntent(intent)
            }
        }
    }

    val shortcutReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        // Hands every received intent to the host and logs any exception instead of throwing it.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                host?.handleIntent(intent)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Returns "true" only when free bytes in the files directory strictly exceed minFreeBytes,
     * "false" otherwise, and "notmounted" if reading the directory or its free space throws.
     */
    fun getFreeSpaceState(context: Context, minFreeBytes: Int): String {
        try {
            val filesDir = context.getFilesDir()
            return if (filesDir.getFreeSpace() > minFreeBytes.toLong()) "true" else "false"
        } catch (_: Exception) {
            return "notmounted"
        }
    }

    /**
     * Returns at once if sp is already set, so repeated calls keep the first preference store and
     * LauncherApps service. launcherApps is set only on the first call, together with sp.
     */
    fun initPrefs(context: Context) {
        if (::sp.isInitialized) return

        sp = PreferenceManager.getDefaultSharedPreferences(context)
        launcherApps =
            context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    }

    fun resolveUserHandle(profileId: Long?): UserHandle {
        // Falls back to the calling process's own user for a null id or an id not yet recorded by
        // updateProfileState.
        return userHandles[profileId] ?: Process.myUserHandle()
    }

    /**
     * For example "#10$com.x" gives AppKey("com.x", 10), while "com.x", or a '#' key with no '$',
     * gives AppKey(the whole string, null). The receiver must not be empty, since its first
     * character is read, and the part between '#' and '$' must parse as a Long.
     */
    fun String.parseKey(): AppKey {
        if (this[0] == '#') {
            val sep = indexOf('$')
            if (sep != -1) return AppKey(
                substring(sep + 1),
                substring(1, sep).toLong()
            )
        }

        return AppKey(this, null)
    }

    fun parseProfileId(packageName: String): Long? {
        // Returns null for a plain package name, because splitPackageKey puts null first for it.
        // For "#10$com.x" it returns 10.
        return splitPackageKey(packageName).get(0)?.toLong()
    }

    fun splitPackageKey(packageName: String): List<String?> {
        // Unlike parseKey, a key that starts with '#' must contain '$', because sep is used
        // directly in substring.
        if (packageName[0] != '#') return listOf<String?>(
            null,
            packageName
        )

        val sep = packageName.indexOf('$')
        return listOf<String?>(
            packageName.substring(1, sep),
            packageName.substring(sep + 1)
        )
    }

    fun formatPackageKey(packageName: String, profileId: Long?): String {
        if (profileId == null) return packageName
        // For example ("com.x", 10) gives "#10$com.x", the form parseKey and splitPackageKey read
        // back.
        return java.lang.String.format(keyFormat, profileId, packageName)
    }

    fun profileKeyPrefix(profileId: Long): String {
        return "#" + profileId + "$"
    }

    /**
     * Only a non-null profile id updates profileLocked. A profile counts as locked if it is in
     * quiet mode or not unlocked. The handle is recorded in every case, including under null for
     * the device's own user.
     */
    fun updateProfileState(profileId: Long?, userHandle: UserHandle, userManager: UserManager) {
        if (profileId != null) {
            profileLocked = isQuietMode(userManager, userHandle) || !isUserUnlocked(userManager, userHandle)
        }
        userHandles.put(profileId, userHandle)
    }

    fun hasMultipleProfiles(): Boolean {
        // True once any profile is recorded besides the first entry, for example the own user plus
        // one other profile.
        return userHandles.size > 1
    }

    fun buildLikeClause(profileId: Long): String {
        // For profile 10 this gives "LIKE '#10$%'", which matches every stored key for that
        // profile.
        return "LIKE '" + profileKeyPrefix(profileId) + "%'"
    }

    fun isQuietMode(userManager: UserManager, userHandle: UserHandle): Boolean {
        try {
            // Before API 24 there is no quiet mode, so this returns false. A SecurityException
            // also gives false.
            return Build.VERSION.SDK_INT >= 24 && userManager.isQuietModeEnabled(userHandle)
        } catch (_: SecurityException) {
            return false
        }
    }

    fun isUserUnlocked(userManager: UserManager, userHandle: UserHandle): Boolean {
        try {
            // Before API 24 users are always treated as unlocked. A SecurityException gives false
            // here, which makes updateProfileState mark the profile as locked.
            return Build.VERSION.SDK_INT < 24 || userManager.isUserUnlocked(userHandle)
        } catch (_: SecurityException) {
            return false
        }
    }

    fun isAnimationEnabled(): Boolean {
        return sp.getBoolean("ANIMATION", true)
    }

    fun openAppDetails(app: AppDetail) {
        // Both the package and class names must be non-null; the profile id may be null, meaning
        // the own user.
        openAppDetailsForProfile(
            app.packageName!!,
            app.className!!, app.profileId
        )
    }

    fun openDragItemDetails(dragItemInfo: ItemInfo) {
        openAppDetailsForProfile(
            dragItemInfo.packageName!!,
            dragItemInfo.className!!, dragItemInfo.profileId
        )
    }

    /**
     * Opens the system details screen for the component, under the user that resolveUserHandle
     * finds for profileId.
     */
    fun openAppDetailsForProfile(packageName: String, className: String, profileId: Long?) {
        launcherApps.startAppDetailsActivity(
            ComponentName(packageName, className), resolveUserHandle(profileId),
            null, null
        )
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun isPackageInstalled(packageName: String, user: UserHandle): Boolean {
        var exists = false

        // API 26 and later ask for the application info directly. Older versions count the
        // package's launchable activities instead, so there a package with no launcher activity
        // counts as absent.
        if (Build.VERSION.SDK_INT >= 26) {
            exists = launcherApps.getApplicationInfo(packageName, 0, user) != null
        } else {
            val intents = launcherApps.getActivityList(packageName, user)
            exists = intents.size > 0
        }

        return exists
    }

    fun launchComponent(packageName: String, className: String) {
        // A "#id$package" key launches in that profile. A plain name, or a '#' name with no '$',
        // launches the whole string as the package under the own user.
        if (packageName.get(0) == '#') {
            val pos = packageName.indexOf('$')
            if (pos != -1) {
                launchComponentForProfile(
                    packageName.substring(pos + 1),
                    className, packageName.substring(1, pos).toLong()
                )
                return
            }
        }

        startMainActivity2(ComponentName(packageName, className), null)
    }

    fun launchComponentForProfile(packageName: String, className: String, profileId: Long?) {
        startMainActivity2(ComponentName(packageName, className), profileId)
    }

    fun startMainActivity2(componentName: ComponentName, profileId: Long?) {
        launcherApps.startMainActivity(
            componentName,
            resolveUserHandle(profileId), null, null
        )
    }

    /**
     * Rebuilds USER_PROFILES from the remaining ids as a comma-separated list. For example, with
     * null, 10 and 11 left after removing 12, it stores "10,11".
     */
    fun removeProfile(profileId: Long) {
        userHandles.remove(profileId)
        var serial = ""

        for (entry in userHandles.entries) {
            // the device's own user is kept under null and is no profile
            if (entry.key == null) continue
            if (serial.length > 0) serial += ","

            serial += entry.key
        }

        sp.edit().putString("USER_PROFILES", serial).apply()
    }

    fun isPackageEnabled2(packageName: String, user: UserHandle): Boolean {
        return launcherApps.isPackageEnabled(packageName, user)
    }

    class AppItem {
        var icon: Drawable? = null
        var label: String? = null
        var isSelected: Boolean = false
    }

    private fun applyGrayscale(view: ImageView) {
        // The view gets a new drawable built from the current one's constant state. If the view
        // has no drawable, or any step returns null, the view is left with no drawable.
        val drawable = view.getDrawable()?.mutate()?.getConstantState()?.newDrawable()
        view.setImageDrawable(drawable)

        // This 4x5 color matrix sets each of red, green and blue to 0.33 times their sum and
        // scales alpha by 0.7. So the icon turns gray and partly transparent; pure red (255, 0, 0)
        // becomes about 84 in each channel.
        val matrix = floatArrayOf(
            0.33f,
            0.33f,
            0.33f,
            0f,
            0f,
            0.33f,
            0.33f,
            0.33f,
            0f,
            0f,
            0.33f,
            0.33f,
            0.33f,
            0f,
            0f,
            0f,
            0f,
            0f,
            0.7f,
            0f
        )
        view.setColorFilter(
            ColorMatrixColorFilter(matrix)
        )
    }

    /**
     * Only disabled apps are grayed. An enabled app's view is left as it is, and any earlier
     * filter is not cleared.
     */
    fun dimIcon(
        view: ImageView?, app: AppDetail
    ) {
        if (view == null) return
        if (app.isDisabled) applyGrayscale(view)
    }

    /**
     * The same as the AppDetail overload, but for dock items.
     */
    fun dimIcon(view: ImageView?, app: ItemInfo) {
        if (view == null) return
        if (app.isDisabled) applyGrayscale(view)
    }
}
