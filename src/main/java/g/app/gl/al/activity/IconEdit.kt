/*
 * Lets the user change the icon and label of one launcher item: a drawer app, a home-screen item,
 * a folder or a pack-icon entry, named by the intent extras. onCreate copies the extras into
 * EditorState and finishes at once when the package or class is missing. Each onStart runs
 * reloadIcon, which rebuilds the icon-pack list and loads the current icon and label from
 * drag_drop_table or from CacheCleaner, depending on "from". Renames, the reset buttons and a
 * picked image all go through saveEdits, which sets changed. When the activity finishes with
 * changes, onStop hands the result to LauncherState.host.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import cache.AppCache
import cache.CacheCleaner
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.DragDropIconCache
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.InputDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import app.upgrade.AppDatabase
import app.upgrade.CursorUtils
import app.upgrade.DrawableLoader

import java.util.HashMap

class IconEdit : AppCompatActivity() {
    /**
     * Holds the item's identity and its current icon and label; setting packageName also
     * recomputes userId.
     */
    private val state = EditorState()

    private lateinit var iconView: ImageView
    private lateinit var labelView: TextView
    private lateinit var resetIconButton: TextView
    private lateinit var resetLabelButton: TextView
    private lateinit var appListView: ListView

    /**
     * Rows of the picker list. Index 0 is the custom-image entry that loadAppList inserts last,
     * and the click listener treats position 0 as that entry.
     */
    private val apps = mutableListOf<AppDetail>()

    /**
     * Set only by loadIconInfo, which runs only for plain apps; saveEdits and useDefaultIcon
     * dereference it with !!, so they reach it only on plain-app paths.
     */
    private var appDetail: AppDetail? = null
    private var inputDialog: InputDialog? = null
    /**
     * Compared with LauncherState.homeKey to choose between home-screen storage (drag_drop_table)
     * and drawer storage (CacheCleaner).
     */
    private var from: String? = ""

    /**
     * The value that gets stored: the bracket marker means "use the default label", anything else
     * is custom text. state.label holds the text shown on screen instead.
     */
    private var label: String? = ""
    /**
     * Loaded only for plain apps; for folders and pack items it stays empty.
     */
    private var defaultLabel: String = ""

    /**
     * Set by saveEdits; onStop reports to the host only when this is true.
     */
    private var changed = false
    /**
     * Gates the icon write in saveEdits and is passed to the host so it knows whether the icon
     * changed as well as the label.
     */
    private var iconChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the views inflated afterwards use it.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)

        val intent = getIntent()

        state.packageName = intent.getStringExtra("packageName")
        state.className = intent.getStringExtra("className")
        from = intent.getStringExtra("from")
        // Defaults to 0 when absent; only the home-screen paths use it as a row id.
        state.id = intent.getIntExtra("id", 0)

        // Both names are required because every later path dereferences them with !!.
        if (state.packageName == null || state.packageName!!.isEmpty() || state.className == null || state.className!!.isEmpty()) {
            finish()
            return
        }

        setContentView(R.layout.icon_edit)

        ThemeHelper.setupActionBar(this)

        iconView = findViewById(R.id.icon_edit_icon)
        labelView = findViewById(R.id.icon_edit_label)

        resetIconButton = findViewById(R.id.icon_edit_reset_icon)
        resetIconButton.setBackgroundResource(ThemeHelper.getCurrentDrawable())
        resetIconButton.setTextColor(ThemeHelper.getCurrentTextColor())

        resetLabelButton = findViewById(R.id.icon_edit_reset_label)
        resetLabelButton.setBackgroundResource(ThemeHelper.getCurrentDrawable())
        resetLabelButton.setTextColor(ThemeHelper.getCurrentTextColor())

        appListView = findViewById(R.id.icon_edit_packs)

        val themeIcon = ThemeHelper.getThemeIcon()
        findViewById<View>(R.id.icon_edit_card).setBackgroundResource(themeIcon)
        appListView.setBackgroundResource(themeIcon)

        // Folders and pack items have no loaded default label to go back to, so the label reset is
        // hidden for them.
        if (state.className == LauncherState.folderPackage || state.className!!.contains(LauncherState.plusMarker)) {
            resetLabelButton.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar home button just closes the editor.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart so the editor shows whatever WallpaperSet or IconSelectorFromPack
        // saved while it was in the background.
        reloadIcon()
    }

    override fun onStop() {
        // Checking isFinishing skips the report when another screen, such as the picker, only
        // covers this one; host must be non-null at this point.
        if (isFinishing && changed) {
            val host = LauncherState.host!!

            if (isFromDragDrop) {
                // Home items receive the stored bytes and the stored label, which is the bracket
                // marker when the label is the default.
                host.setIconBytes(state.id, state.iconBytes, label!!, iconChanged)
            }
            else {
                // Drawer items receive the drawable on screen and the displayed label.
                host.addShortcut(state.packageName!!, state.className!!, iconView.drawable, state.label!!,
                        iconChanged)
            }
        }
        super.onStop()
    }

    /**
     * Clears the custom bytes and marks the icon as changed before calling saveEdits, so the null
     * icon gets written. It then picks a fallback: a folder's icon is rebuilt from its cache, a
     * pack item's comes from the row's icon column, and a plain app uses its default.
     */
    fun resetIcon(view: View) {
        state.iconBytes = null
        state.badgedIcon = null
        iconChanged = true
        saveEdits()

        if (isFolder) {
            state.icon = if (isFromDragDrop) loadShortcutIcon() else loadPackIcon()
        }
        else {
            if (isPackIcon) {
                state.icon = loadCustomIcon()
            }
            else {
                useDefaultIcon()
            }
        }
        iconView.setImageDrawable(state.icon)
        setResetIconEnabled(false)
    }

    /**
     * Stores the marker as the label so the default applies, then shows defaultLabel.
     */
    fun resetLabel(view: View) {
        label = LauncherState.bracketMarker
        saveEdits()
        state.label = defaultLabel
        labelView.text = state.label
        setResetLabelEnabled(false)
    }

    /**
     * The rename string is passed as the dialog's submit-button text.
     */
    fun changeLabel(view: View) {
        showLabelDialog(getString(R.string.rename_msg))
    }

    /**
     * Plain means neither a folder nor a pack item; folders need an exact class match, pack items
     * only need to contain the plus marker.
     */
    private val isPlainApp: Boolean
        get() = !isFolder && !isPackIcon

    private val isFolder: Boolean
        get() = state.className == LauncherState.folderPackage

    private val isFromDragDrop: Boolean
        get() = from == LauncherState.homeKey

    private val isPackIcon: Boolean
        get() {
            return state.className!!.contains(LauncherState.plusMarker)
        }

    /**
     * Disabled buttons are dimmed to 0.2 alpha. The Boolean parameter named state shadows the
     * EditorState field inside this method and the next.
     */
    private fun setResetLabelEnabled(state: Boolean) {
        resetLabelButton.alpha = (if (state) 1.0f else 0.2f)
        resetLabelButton.isEnabled = state
    }

    private fun setResetIconEnabled(state: Boolean) {
        resetIconButton.alpha = (if (state) 1.0f else 0.2f)
        resetIconButton.isEnabled = state
    }

    /**
     * Home items update their drag_drop_table row with the stored label and current icon, then
     * return early so the caches are not touched. Drawer items flag hasCustomIcon for plain apps.
     * For folders and pack items, the folder row whose id equals packageName is renamed using the
     * displayed text, not the marker.
     */
    private fun saveEdits() {
        changed = true

        if (isFromDragDrop) {
            val values = ContentValues()
            values.put("label", label)
            values.put("current_icon", state.iconBytes)
            AppDatabase.getDragDropDatabase().update("drag_drop_table", values, "id=?", arrayOf(state.id.toString()))
            return
        }

        if (isPlainApp) {
            appDetail!!.hasCustomIcon = state.iconBytes != null
        }
        else {
            val db = AppDatabase.getFolderDatabase()
            db.execSQL("UPDATE folder SET name=? WHERE id=?", arrayOf<Any?>(state.label!!, state.packageName))
        }

        CacheCleaner.setLabel(state.packageName!!,
                state.className!!, label)
        // Only an icon change writes the icon, so a rename keeps a custom icon set by the pack
        // or image screens.
        if (iconChanged) CacheCleaner.setIcon(state.packageName!!,
                state.className!!, state.badgedIcon)
    }

    /**
     * Rebuilds the pack list, disables both reset buttons, and re-enables each one only when a
     * custom value is found.
     */
    private fun reloadIcon() {
        loadAppList()

        setResetIconEnabled(false)
        setResetLabelEnabled(false)

        if (isPlainApp) {
            loadIconInfo()
        }

        if (isFromDragDrop) {
            // Looks up the home item's row by its id.
            val cursor = AppDatabase.getDragDropDatabase().rawQuery("SELECT * FROM drag_drop_table WHERE id=" + state.id,
                    null)
            if (cursor.moveToNext()) {
                // These reads depend on the column order of "SELECT *". Column 11 is the label, 9
                // the current icon and 10 the stored icon.
                state.label = cursor.getString(11)
                state.iconBytes = cursor.getBlob(9)
                state.dbIconBytes = cursor.getBlob(10)

                // A non-empty current icon counts as custom and enables icon reset. Otherwise a
                // pack item shows its stored icon, and reset stays disabled.
                if (state.iconBytes != null && state.iconBytes!!.isNotEmpty()) {
                    state.icon = decodeIcon(state.iconBytes)
                    setResetIconEnabled(true)
                }
                else if (isPackIcon) {
                    state.icon = decodeIcon(state.dbIconBytes)
                }
            }
            cursor.close()

            // Still null when there is no row, the bytes fail to decode, or nothing custom is
            // stored. A pack item in that state keeps a null icon and hits the early return below.
            if (state.icon == null) {
                if (isFolder) {
                    state.icon = DragDropIconCache().getEntry(state.packageName, this, false, false).icon
                }
                else if (isPlainApp) {
                    useDefaultIcon()
                }
            }

            // label keeps the raw stored value. A null label is turned into the marker, and plain
            // apps then display their default label.
            label = state.label

            if (state.label == null || state.label == LauncherState.bracketMarker) {
                label = LauncherState.bracketMarker

                if (isPlainApp) {
                    state.label = defaultLabel
                }
            }
            // reset label button
            else if (isPlainApp) {
                setResetLabelEnabled(true)
            }
        }
        else {
            // Read afresh on every onStart, so a default from an earlier pass is not taken as custom.
            state.icon = CacheCleaner.loadIcon(state.packageName!!,
                    state.className!!)
            state.label = CacheCleaner.getLabel(state.packageName!!,
                    state.className!!)

            label = state.label

            // A null result from the cache means no custom icon is set.
            if (state.icon == null) {
                if (isFolder) {
                    state.icon = FolderIconCache().getEntry(state.packageName, this)!!.icon
                }
                else if (isPlainApp) {
                    useDefaultIcon()
                }
            }
            else {
                setResetIconEnabled(true)
            }

            if (state.label == null || state.label == LauncherState.bracketMarker) {
                // Looks up the folder row by id and falls back to folder_default_name when the
                // cursor is invalid or empty.
                if (isFolder) {
                    val db = AppDatabase.getFolderDatabase()
                    val cursor = db.rawQuery("SELECT * FROM folder WHERE id=?",
                            arrayOf(state.packageName!!))
                    state.label = if (CursorUtils.isValid(cursor) &&
                            cursor.moveToNext()) cursor.getString(1) else getString(R.string.folder_default_name)
                    cursor.close()
                }
                else {
                    // For plain apps this shows the app's default label; for pack items
                    // defaultLabel was never loaded, so it is empty.
                    label = LauncherState.bracketMarker
                    state.label = defaultLabel
                }
            }
            // reset label button
            else if (isPlainApp) {
                setResetLabelEnabled(true)
            }
        }

        // With no icon, the preview, label and pack list are left as they were.
        if (state.icon == null) {
            return
        }

        iconView.setImageDrawable(state.icon)
        labelView.text = state.label

        appListView.adapter = object : ArrayAdapter<AppDetail>(this, R.layout.icon_edit_row, apps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when there is one and inflates without a parent
                // otherwise.
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.icon_edit_row,
                        null, false)

                (view.findViewById<View>(R.id.icon_edit_row_label) as TextView).text = apps[position].label
                (view.findViewById<View>(R.id.icon_edit_row_icon) as ImageView).setImageDrawable(apps[position].icon)

                return view
            }
        }

        // Position 0 opens WallpaperSet for a custom image; any other row opens
        // IconSelectorFromPack with that pack's package. Both the displayed label and the stored
        // label are passed along so the next screen can save consistently.
        appListView.setOnItemClickListener { parent, _, position, _ ->
            try {
                val app = parent.adapter.getItem(position) as AppDetail
                val intent = Intent(this@IconEdit, if (position == 0)
                    WallpaperSet::class.java else IconSelectorFromPack::class.java)

                intent.putExtras(Bundle().apply {
                    putInt("id", state.id)
                    putString("packageName", state.packageName)
                    putString("className", state.className)
                    putString("currentLabel", state.label)
                    putString("label", label)
                    putString("from", from)
                    putString("which", "DIYicon")
                    putString("iconPackageName", app.packageName)
                })
                startActivity(intent)
            }
            catch (e: Exception) {
                // If the screen fails to launch, the error is reported to the user and logged, and
                // the editor stays open.
                showToast(getString(R.string.icon_picker_error))
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Builds one row per package found by queryLaunchers. The rows are sorted by label, ignoring
     * case, and the custom-image row is placed first. For example, packs labelled "beta" and
     * "Alpha" give [custom image, Alpha, beta].
     */
    private fun loadAppList() {
        apps.clear()

        val packageManager = packageManager
        val resolvedInfoList = queryLaunchers(packageManager)

        for (packageName in resolvedInfoList.keys) {
            val resolveInfo = resolvedInfoList[packageName]!!

            val appDetail = AppDetail()

            appDetail.packageName = resolveInfo.activityInfo.packageName
            appDetail.className = resolveInfo.activityInfo.name
            appDetail.label = resolveInfo.activityInfo.loadLabel(packageManager).toString()

            // Load icon from themes
            try {
                // Any failure to load the declared icon resource is ignored, and the check below
                // then falls back to loadIcon.
                appDetail.icon = packageManager.getDrawable(appDetail.packageName!!,
                        resolveInfo.activityInfo.iconResource, null)
            }
            catch (ignored: Exception) {
            }

            // Load default icon
            if (appDetail.icon == null) {
                appDetail.icon = resolveInfo.activityInfo.loadIcon(packageManager)
            }

            apps.add(appDetail)
        }

        apps.sortWith { o1, o2 -> o1.label!!.compareTo(o2.label!!, true) }

        // Custom icon added at top of the list
        val homeApp = AppDetail()
        homeApp.packageName = packageName
        homeApp.className = HomeActivity::class.java.canonicalName
        homeApp.label = getString(R.string.custom_image)
        homeApp.icon = DrawableLoader.load(this, R.mipmap.default_circle)
        apps.add(0, homeApp)
    }

    /**
     * Results are keyed by package, so a pack that matches several markers, or both intent forms,
     * appears only once, with the last match kept. HashMap order is unspecified, which is why
     * loadAppList sorts afterwards.
     */
    private fun queryLaunchers(packageManager: PackageManager): HashMap<String, ResolveInfo> {
        val resolveInfos = HashMap<String, ResolveInfo>()

        for (LAUNCHER_INTENT in LAUNCHER_INTENTS) {
            val launchIntent = Intent("android.intent.action.MAIN")
            launchIntent.addCategory(LAUNCHER_INTENT)

            // A pack declares each marker as a category of the main action or as an action itself.
            for (intent in arrayOf(launchIntent, Intent(LAUNCHER_INTENT))) {
                @Suppress("DEPRECATION")
                val launcherResolveInfos =
                        packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)

                for (resolveInfo in launcherResolveInfos) {
                    val packageName = resolveInfo.activityInfo.packageName
                    resolveInfos[packageName] = resolveInfo
                }
            }
        }

        return resolveInfos
    }

    // Load themes supported
    private val LAUNCHER_INTENTS =
            arrayOf("com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME",
                    "com.gau.go.launcherex.theme", "org.adw.launcher.THEMES")

    /**
     * Returns null for null data (the !! throws and is caught) and for bytes that cannot be
     * decoded.
     */
    private fun decodeIcon(data: ByteArray?): Drawable? {
        return try {
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data!!.size)
                    ?: return null
            BitmapDrawable(resources, bitmap)
        }
        catch (ignored: Exception) {
            null
        }
    }

    /**
     * The !! throws if AppCache returns no detail for this package and class.
     */
    private fun loadIconInfo() {
        appDetail = AppCache.INSTANCE.getAppDetail(state.packageName!!, state.className!!)
        defaultLabel = appDetail!!.defaultLabel
    }

    /**
     * Reads the row's icon column rather than current_icon, giving the icon the item had before
     * customisation; use closes the cursor on both return paths.
     */
    private fun loadCustomIcon(): Drawable? {
        AppDatabase.getDragDropDatabase().rawQuery("SELECT icon FROM drag_drop_table WHERE id="
                + state.id, null).use {
            if (it.moveToNext()) {
                return decodeIcon(it.getBlob(0))
            }
            return null
        }
    }

    /**
     * The cached entry is dropped before it is requested again, so the icon is fetched anew rather
     * than from the earlier entry.
     */
    private fun loadShortcutIcon(): Drawable? {
        DragDropIconCache().removeFromList(state.packageName!!)
        return DragDropIconCache().getEntry(state.packageName, this, false, false).icon
    }

    /**
     * Same as the home variant, but goes through the drawer's folder cache.
     */
    private fun loadPackIcon(): Drawable? {
        FolderIconCache().removeFromList(state.packageName!!)
        return FolderIconCache().getEntry(state.packageName, this)!!.icon
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun showLabelDialog(submitButtonText: String) {
        // Dismisses any previous dialog so only one rename dialog exists at a time.
        inputDialog?.dismiss()

        inputDialog = InputDialog(this, object : InputDialog.SubmitListener {
            override fun onSubmit(text: String): Boolean {
                // An empty label is refused too: the app lock's letter index reads each label's first letter.
                // Reject labels starting with a reserved character
                if (text.isEmpty() || text.startsWith("[") || text.startsWith("]") || text.startsWith("!")) {
                    // Returns false after showing the error, instead of saving.
                    inputDialog!!.showError(getString(R.string.label_reserved))
                    return false
                }
                else if (state.label == text) {
                    return true
                }

                // Typed text becomes a custom label unless it matches the default below, in which
                // case the marker is stored and only the display keeps the text.
                label = text
                setResetLabelEnabled(true)

                // Default label was entered
                if (isPlainApp && defaultLabel == text) {
                    // mark label as default
                    label = LauncherState.bracketMarker
                    setResetLabelEnabled(false)
                }

                labelView.text = text
                state.label = text
                saveEdits()

                return true
            }
        }, state.label!!, getString(R.string.rename_title), submitButtonText, "")

        inputDialog!!.show()
    }

    /** A home item falls back to the drawer's icon; a drawer app to its own (or its pack's), not its custom one. */
    private fun useDefaultIcon() {
        state.icon = if (isFromDragDrop) appDetail!!.icon else appDetail!!.defaultIcon
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Turns the returned image into a drawable, badges it with the work-profile handle derived
        // from userId, stores it as PNG bytes, and saves it as a changed icon.
        if (resultCode == Activity.RESULT_OK) {
            try {
                val imageUri = data!!.data
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                val drawable = ThemeHelper.bitmapToDrawable(this, bitmap)
                val badgedIcon = packageManager.getUserBadgedIcon(drawable,
                        LauncherState.resolveUserHandle(state.userId))

                iconView.setImageDrawable(badgedIcon)

                state.badgedIcon = badgedIcon
                state.iconBytes = ThemeHelper.drawableToPng(state.badgedIcon!!)
                iconChanged = true

                saveEdits()
                setResetIconEnabled(true)

                // Clears the cached folder icon in whichever store this item uses, so a later
                // lookup does not return the old entry.
                if (isFolder) {
                    if (isFromDragDrop)
                        DragDropIconCache().removeFromList(state.packageName!!)
                    else FolderIconCache().removeFromList(state.packageName!!)
                }
            }
            catch (e: Exception) {
                // Any failure reading or converting the image is logged and leaves the current
                // icon in place.
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Mutable editing state shared by every method. The packageName setter keeps userId in step,
     * setting it to null when the name is null or empty.
     */
    class EditorState {
        var packageName: String? = null
            set(packageName) {
                field = packageName
                userId = if (packageName.isNullOrEmpty()) null else LauncherState.parseProfileId(packageName)
            }
        var userId: Long? = null
        var className: String? = null
        var label: String? = null
        var icon: Drawable? = null
        var badgedIcon: Drawable? = null
        var iconBytes: ByteArray? = null
        var dbIconBytes: ByteArray? = null
        var id: Int = 0
    }
}
