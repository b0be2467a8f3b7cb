/*
 * Lists the gestures stored in a gesture library file in a grid, and lets the user rename, redraw,
 * delete or rebind each one to an action. A gesture's name is also its action: marker strings such
 * as " /OnApp?!/ ", "/OnAUG?!/", "/OnShortcut?!", "/EvnT?!/" and " / " encode the target, and the
 * grid, the click menus and the edit paths all parse them. Most edits read the clicked entry
 * through selectedIndex, remove it from the library and the list via tryRemoveSelected, re-add it
 * under a new name with saveGesture, then rebuild the grid with refreshGrid. onResume reloads the
 * library from disk, so gestures drawn in CreateNewGesture appear on return.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import g.app.gl.launcher.ActionDialog
import g.app.gl.launcher.AppPickerDialog
import g.app.gl.launcher.DragListener
import g.app.gl.launcher.HomeGestureOverlay
import g.app.gl.launcher.InfoPopup
import g.app.gl.launcher.InputDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.ThemeHelper
import g.app.gl.launcher.WidgetInfo
import g.app.gl.launcher.WidgetPickerDialog
import g.app.gl.launcher.ErrorLogger

import app.dock.ItemInfo
import shortcut.ShortcutResolver
import app.upgrade.AppDatabase
import app.upgrade.StorageNames
import g.app.gl.al.R

/**
 * Receives three kinds of results: the delete confirmation, the category menus opened from the
 * grid (dispatched by tag in onItemSelected), and the app picker opened by showGesturePicker.
 */
class GestureHomeList : AppCompatActivity(), ActionDialog.ResultListener, ListDialog.ChoiceListener,
    AppPickerDialog.SelectListener {

    /**
     * Holds the list dialog of showGestureOptions, showEventTypes and showEventOptions. Each of
     * them dismisses the previous dialog before replacing it. The grid menus use a local variable
     * instead and are not kept here.
     */
    private var choiceDialog: ListDialog? = null

    private var inputDialog: InputDialog? = null
    /**
     * An in-memory copy of the library, with one entry per stored stroke, sorted by name. The
     * adapter is built on this same list, so grid positions are indexes into it.
     */
    private var gestureEntries: MutableList<GestureEntry>? = null

    /**
     * Both lists are filled from the hide table in loadHiddenEntries: column 0 goes to hiddenKeys
     * and column 1 to hiddenNames. Only hiddenKeys is read by the allow checks.
     */
    private var hiddenNames: MutableList<String>? = null
    private var hiddenKeys: MutableList<String>? = null

    private var gridView: GridView? = null
    /**
     * These are the redraw pad and the stroke preview that opens from it. The preview's use button
     * cancels both before the gesture is replaced.
     */
    private var overlayDialog: AlertDialog? = null
    private var previewDialog: AlertDialog? = null
    private var gestureLibrary: GestureLibrary? = null

    private var messenger: InfoPopup? = null

    /**
     * The package of the item picked in showShortcutPicker. It is kept until the activity result
     * arrives, so handleShortcutResult can place it between [!na] and [!cln] in the shortcut key.
     */
    private var pendingPackage: String? = null
    private var isPro = false
    /**
     * Tags the shortcut configuration requests. onActivityResult ignores results that carry any
     * other code.
     */
    private val requestCode = 112

    /**
     * The grid position of the last clicked gesture, set in bindGridListener. Every dialog path
     * that edits or deletes reads it, and it stays -1 until the first click.
     */
    private var selectedIndex = -1

    /**
     * The theme is set before super.onCreate so the inflated views use it. The messenger is built
     * before the first message call, because message dereferences it. Hidden entries are loaded
     * here because onResume runs after onCreate and filters the list with them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)

        hideActionBar()
        setContentView(R.layout.activity_gesture_home_list)
        applyBackground()

        val root = findViewById<View>(R.id.gesture_home_root) as RelativeLayout
        val content = layoutInflater.inflate(R.layout.pop_up_message, null, false) as ViewGroup
        messenger = InfoPopup(this, root, content)

        message(getString(R.string.gestures_intro))
        loadHiddenEntries()

        isPro = checkPro()

        // Sets the initialized flag on the first opening; later openings find it already set and
        // skip the write.
        if (!LauncherState.prefs.getBoolean("GESTUREINITIALIZED", false)) {
            LauncherState.prefs.edit().putBoolean("GESTUREINITIALIZED", true).apply()
        }
    }

    override fun onDestroy() {
        // Asks the launcher host, asserted non-null, to refresh its widgets when this screen is
        // destroyed.
        LauncherState.host!!.refreshWidgets()
        super.onDestroy()
    }

    /**
     * The library is reloaded each time the screen comes back, so a gesture just created elsewhere
     * shows up. The click listener is bound after bindGridView so it attaches to the grid that
     * method just looked up.
     */
    override fun onResume() {
        super.onResume()
        gestureLibrary = GestureLibraries.fromFile("${filesDir}/geshome").apply { load() }
        reloadEntries()
        bindGridView()
        bindGridListener()
    }

    /**
     * Sorts names case-insensitively, so "Mail" and "mail" sit together; names are asserted
     * non-null. Every insertion path calls this, which keeps grid positions in step with list
     * indexes.
     */
    private fun sortEntries() {
        gestureEntries!!.sortWith(Comparator { a, b ->
            a.name!!.compareTo(b.name!!, ignoreCase = true)
        })
    }

    private fun applyBackground() {
        findViewById<View>(R.id.gesture_home_bar).setBackgroundColor(ThemeHelper.getHighlightColor())
    }

    fun bindGridView() {
        gridView = findViewById<View>(R.id.gesture_grid) as GridView
        // The columns, each a fifth of the screen wide, and the background that SizeSettings' gesture grid (viewges) saves
        val columns = LauncherState.prefs.getInt("GESCOLUMNNO", 2)
        gridView!!.numColumns = columns
        // The division is done first and is integer division: a 1080 px wide screen with 2 columns
        // gives 1080 / 5 = 216, then 432 px.
        gridView!!.layoutParams.width = resources.displayMetrics.widthPixels / 5 * columns
        gridView!!.setBackgroundColor(LauncherState.prefs.getInt("HOMEGESBACK", 0x30000000))

        // An empty or unread list detaches the adapter instead of showing an empty grid, and tells
        // the user there are no gestures.
        if (gestureEntries != null && gestureEntries!!.size > 0) {
            gridView!!.adapter = GestureAdapter(this)
        } else {
            gridView!!.adapter = null
            message(getString(R.string.gestures_empty))
        }
    }

    private fun message(text: String) {
        messenger!!.showText(text)
    }

    /**
     * Rejects typed names that contain "?!" or " / ", because reloadEntries, the grid menu and the
     * adapter would read such a name as an action or as a search with an app.
     */
    private fun isActionEntry(text: String): Boolean {
        return text.contains("?!") || text.contains(" / ")
    }

    /**
     * Called from the layout. Opens the gesture creator with a slide transition when animations
     * are on, and with no transition otherwise.
     */
    fun gestureadd(v: View) {
        startActivity(Intent(this, CreateNewGesture::class.java))
        if (LauncherState.isAnimationEnabled()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    /**
     * A name with several strokes yields one entry per stroke, each sharing that name. A read
     * failure shows a message but keeps whatever was collected, and the list is still sorted and
     * filtered.
     */
    private fun reloadEntries() {
        try {
            gestureEntries = null
            gestureEntries = ArrayList<GestureEntry>()
            for (gestureName in gestureLibrary!!.getGestureEntries()) {
                for (gesture in gestureLibrary!!.getGestures(gestureName)) {
                    val entry = GestureEntry()
                    entry.gesture = gesture
                    entry.name = gestureName
                    gestureEntries!!.add(entry)
                }
            }
        } catch (e: Exception) {
            message(getString(R.string.gestures_read_error))
        }

        sortEntries()

        // Drop entries whose target app or shortcut is hidden
        val toRemove = ArrayList<GestureEntry>()
        for (entry in gestureEntries!!) {
            val name = entry.name!!
            // App entries must start with the marker. The package is everything after [!cln], so "
            // /OnApp?!/ Mail[!na]Main[!cln]pkg.mail" gives "pkg.mail".
            if (name.startsWith(" /OnApp?!/ ")) {
                val packageName = name.substring(name.indexOf("[!cln]") + 6)
                if (!isPackageAllowed(packageName)) {
                    toRemove.add(entry)
                }
            } else if (name.startsWith("/OnShortcut?!")) {
                // For shortcuts, the key checked is the text between [!na] and [!cln].
                // handleShortcutResult fills that slot with pendingPackage, so hiding the package
                // also hides the shortcut gesture.
                val shortcutId = name.substring(name.indexOf("[!na]") + 5, name.indexOf("[!cln]"))
                if (!isShortcutAllowed(shortcutId)) {
                    toRemove.add(entry)
                }
            }
        }
        // Removal happens after the loop, because removing items from the list while iterating
        // over it would throw a ConcurrentModificationException.
        gestureEntries!!.removeAll(toRemove)
    }

    /**
     * Any failure while opening or reading the table is logged. Both lists then stay empty or
     * partly filled, so only what was read gets filtered.
     */
    private fun loadHiddenEntries() {
        hiddenNames = ArrayList()
        hiddenKeys = ArrayList()
        try {
            val db = AppDatabase.getDatabase()
            val cursor = db.rawQuery("SELECT * FROM hide", null)
            while (cursor.moveToNext()) {
                hiddenKeys!!.add(cursor.getString(0))
                hiddenNames!!.add(cursor.getString(1))
            }
            cursor.close()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Every item is allowed while the launcher is showing hidden items; otherwise the key must not
     * appear in hiddenKeys.
     */
    private fun isShortcutAllowed(shortcutKey: String): Boolean {
        return LauncherState.isShowingHidden || !hiddenKeys!!.contains(shortcutKey)
    }

    /**
     * Applies the same rule as isShortcutAllowed, keyed by package name.
     */
    private fun isPackageAllowed(packageName: String): Boolean {
        return LauncherState.isShowingHidden || !hiddenKeys!!.contains(packageName)
    }

    /**
     * Checked before tryRemoveSelected removes anything and before default gestures are written.
     * The free-space state arrives as a string: "true" lets the change proceed, "false" reports a
     * lack of space, and any other value reports that storage is unavailable.
     */
    private fun isBackupReady(): Boolean {
        val result = LauncherState.getFreeSpaceState(this, 51200)
        if (result == "true") {
            return true
        }
        if (result == "false") {
            message(getString(R.string.no_free_space))
        } else {
            message(getString(R.string.storage_unavailable))
        }
        return false
    }

    /**
     * Builds a fresh entry holding the source's stroke under the new name, writes the library to
     * disk and appends the entry to the list. It then re-sorts so the grid order matches. Callers
     * refresh the grid themselves afterwards.
     */
    private fun saveGesture(name: String?, source: GestureEntry) {
        val gesture = source.gesture
        val entry = GestureEntry()
        entry.name = name
        entry.gesture = gesture
        gestureLibrary!!.addGesture(name, gesture)
        gestureLibrary!!.save()
        gestureEntries!!.add(entry)
        message(getString(R.string.gesture_saved))
        sortEntries()
    }

    private fun checkPro(): Boolean {
        LauncherState.prefs.getBoolean("ISPRO", false)
        return true || !LauncherState.prefs.getBoolean("BECOMEFREE", false)
    }

    /**
     * Guards the removal half of every replace. When the space check fails, nothing is removed and
     * false is returned, so the caller must not go on to save.
     */
    private fun tryRemoveSelected(): Boolean {
        if (!isBackupReady()) return false
        return removeSelectedGesture()
    }

    /**
     * The entry leaves the list only when the library save reports success; after a failed save
     * the list still holds it.
     */
    private fun removeSelectedGesture(): Boolean {
        val entry = gestureEntries!!.get(selectedIndex)
        gestureLibrary!!.removeGesture(entry.name, entry.gesture)
        if (gestureLibrary!!.save()) {
            gestureEntries!!.remove(entry)
            return true
        }
        return false
    }

    /**
     * Runs in place of an action whenever isPro is false. It only constructs a DragListener with
     * this activity.
     */
    private fun showInitialSetup() {
        DragListener(this)
    }

    /**
     * Edits the search text of the selected entry and keeps any attached app, because initialMode
     * is false here.
     */
    private fun showSearchPrompt() {
        val hint = getString(R.string.gesture_edit_search)
        showNameInput(hint, false)
    }

    /**
     * With initialMode true, the field starts empty and the input becomes the whole name, dropping
     * any app part. With false, the field is prefilled with the text before " / " and that suffix
     * is kept. Any open input dialog is dismissed first, so only one is live.
     */
    private fun showNameInput(hint: String, initialMode: Boolean) {
        if (inputDialog != null) {
            inputDialog!!.dismiss()
        }

        val currentName: String
        if (initialMode) {
            currentName = ""
        } else {
            currentName = gestureEntries!!.get(selectedIndex).name!!
        }

        var displayName = currentName
        if (displayName.contains(" / ")) {
            displayName = displayName.substring(0, displayName.indexOf(" / "))
        }

        val listener = object : InputDialog.SubmitListener {
            override fun onSubmit(input: String): Boolean {
                if (input == "") {
                    inputDialog!!.showError(this@GestureHomeList.getString(R.string.gesture_name_empty))
                    return false
                }
                if (isActionEntry(input)) {
                    inputDialog!!.showError(this@GestureHomeList.getString(R.string.gesture_name_reserved))
                    return false
                }

                // The entry is read before the removal, because tryRemoveSelected shrinks the list
                // and selectedIndex would then point at a neighbouring entry.
                val entry = gestureEntries!!.get(selectedIndex)
                val value = entry.name

                // When tryRemoveSelected refuses, true is still returned and no new name is saved.
                if (!tryRemoveSelected()) {
                    return true
                }
                var newName = input
                // Keeps the attached app: the old name "news / Mail[!na]A[!cln]p" with input
                // "weather" becomes "weather / Mail[!na]A[!cln]p".
                if (!initialMode && value!!.contains(" / ")) {
                    val suffix = value.substring(value.indexOf(" / "))
                    newName = input + suffix
                }
                saveGesture(newName, entry)
                refreshGrid()
                return true
            }
        }

        val title = getString(R.string.gesture_input_title)
        val buttonText = getString(R.string.gesture_input_hint)
        inputDialog = InputDialog(this, listener, displayName, title, hint, buttonText)

        // Without isPro, the name is capped at 2 characters.
        if (!isPro) {
            inputDialog!!.setInputFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(2)))
        }

        inputDialog!!.show()
    }

    /**
     * Opens the "more options" menu, which rebinds the selected gesture to a new kind of action.
     * The menu is headed by a 60×60 bitmap of the stroke. Its option order must match the when in
     * the listener.
     */
    private fun showGestureOptions() {
        val currentEntry = gestureEntries!!.get(selectedIndex)
        val options = arrayOf(
            getString(R.string.gesture_open_app),
            getString(R.string.gesture_run_service),
            getString(R.string.gesture_open_shortcut),
            getString(R.string.gesture_search),
            getString(R.string.gesture_event)
        )
        val icons = intArrayOf(R.drawable.ic_app, R.drawable.ic_service, R.drawable.ic_shortcut, R.drawable.ic_search, R.drawable.ic_event)

        if (choiceDialog != null) {
            choiceDialog!!.dismiss()
        }

        val listener = object : ListDialog.ChoiceListener {
            override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
                // Indexes 0, 1, 2 and 4 run their picker and return only with isPro; otherwise the
                // when falls through to showInitialSetup. Index 3, plain search, always runs, and
                // unknown indexes return with no action.
                when (index) {
                    0 -> if (isPro) { showAppPicker(); return }
                    1 -> if (isPro) { showAugServicePicker(); return }
                    2 -> if (isPro) { showShortcutPicker(); return }
                    3 -> {
                        val hint = getString(R.string.gesture_name_msg)
                        showNameInput(hint, true)
                        return
                    }
                    4 -> if (isPro) { openEventTypes(true); return }
                    else -> return
                }
                showInitialSetup()
            }

            override fun onCancel(dialog: ListDialog) {}
        }

        val bitmap = currentEntry.gesture!!.toBitmap(60, 60, 6, -256)
        choiceDialog = ListDialog(this, listener, null, false, 0, options, icons, "save_ges", bitmap)
        choiceDialog!!.show()
    }

    /**
     * Replaces the whole name with a "/OnAUG?!/" key built from the picked label, activity and
     * package. Any failure shows the add error.
     */
    private fun showAugServicePicker() {
        val selector = object : AppPickerDialog.SelectListener {
            override fun onAppSelected(dialog: AppPickerDialog, label: String?, activityName: String?, packageName: String?, tag: String) {
                try {
                    val key = "/OnAUG?!/${label}[!na]${activityName}[!cln]${packageName}"
                    val entry = gestureEntries!!.get(selectedIndex)
                    if (tryRemoveSelected()) {
                        saveGesture(key, entry)
                        refreshGrid()
                    }
                } catch (e: Exception) {
                    message(getString(R.string.shortcut_add_error))
                }
            }
        }

        AppPickerDialog(this, selector, "run_augl_service_seges", false).show()
    }

    /**
     * Uses the activity itself as the listener, so the pick lands in onAppSelected, which merges
     * the app into the current name instead of replacing it.
     */
    private fun showGesturePicker() {
        AppPickerDialog(this, this, "gesture", true).show()
    }

    /**
     * Unlike showGesturePicker, the result replaces the whole name, for example with " /OnApp?!/
     * Mail[!na]Main[!cln]pkg.mail", dropping any search or event part.
     */
    private fun showAppPicker() {
        val selector = object : AppPickerDialog.SelectListener {
            override fun onAppSelected(dialog: AppPickerDialog, label: String?, activityName: String?, packageName: String?, tag: String) {
                try {
                    val key = " /OnApp?!/ ${label}[!na]${activityName}[!cln]${packageName}"
                    val entry = gestureEntries!!.get(selectedIndex)
                    if (tryRemoveSelected()) {
                        saveGesture(key, entry)
                        refreshGrid()
                    }
                } catch (e: Exception) {
                    message(getString(R.string.shortcut_add_error))
                }
            }
        }

        AppPickerDialog(this, selector, "gesture", true).show()
    }

    /**
     * forExisting is true when called from the more options menu and false from the event menus'
     * change event option. performEventActionOn uses it to decide whether an attached app
     * survives.
     */
    private fun openEventTypes(forExisting: Boolean) {
        showEventTypes(forExisting)
    }

    /**
     * The torch entry is listed only on devices with a camera flash. The label order matches the
     * index mapping below, so index 4 can only come from the longer list.
     */
    private fun showEventTypes(forExisting: Boolean) {
        val labels: Array<String>
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            labels = arrayOf(
                getString(R.string.event_wifi),
                getString(R.string.event_hotspot),
                getString(R.string.event_data),
                getString(R.string.event_bluetooth),
                getString(R.string.event_torch)
            )
        } else {
            labels = arrayOf(
                getString(R.string.event_wifi),
                getString(R.string.event_hotspot),
                getString(R.string.event_data),
                getString(R.string.event_bluetooth)
            )
        }

        if (choiceDialog != null) {
            choiceDialog!!.dismiss()
        }

        val listener = object : ListDialog.ChoiceListener {
            override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
                val eventType: String
                when (index) {
                    0 -> eventType = "wifi"
                    1 -> eventType = "hotspot"
                    2 -> eventType = "data"
                    3 -> eventType = "bluetooth"
                    4 -> eventType = "torch"
                    else -> return
                }
                showEventOptions(eventType, forExisting)
            }

            override fun onCancel(dialog: ListDialog) {}
        }

        choiceDialog = ListDialog(this, listener, null, false, 0, labels, null, "events")
        choiceDialog!!.show()
    }

    /**
     * Some events get a fixed action instead of the on/off/toggle menu. Wifi from Android 10 and
     * hotspot from Android 8 are toggle only, data is on only, and torch is toggle only. Each
     * fixed case tells the user, except torch, and then returns.
     */
    private fun showEventOptions(eventType: String, forExisting: Boolean) {
        if ("wifi" == eventType && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            message(getString(R.string.event_wifi_toggle_only))
            performEventActionOn("/EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/", forExisting)
            return
        }

        if ("data" == eventType) {
            message(getString(R.string.event_data_on_only))
            performEventActionOn("/EvnT?!/data/EvnTAct?!/on/Evntend!/", forExisting)
            return
        }

        if ("torch" == eventType) {
            performEventActionOn("/EvnT?!/torch/EvnTAct?!/toggle/Evntend!/", forExisting)
            return
        }

        if ("hotspot" == eventType && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            message(getString(R.string.event_hotspot_toggle_only))
            performEventActionOn("/EvnT?!/hotspot/EvnTAct?!/toggle/Evntend!/", forExisting)
            return
        }

        val options = arrayOf(
            getString(R.string.event_on),
            getString(R.string.event_off),
            getString(R.string.event_toggle)
        )

        if (choiceDialog != null) {
            choiceDialog!!.dismiss()
        }

        val listener = object : ListDialog.ChoiceListener {
            override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
                val action: String
                when (index) {
                    0 -> action = "on"
                    1 -> action = "off"
                    2 -> action = "toggle"
                    else -> return
                }
                // Builds the key: type bluetooth with action off gives
                // "/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/".
                performEventActionOn("/EvnT?!/$eventType/EvnTAct?!/$action/Evntend!/", forExisting)
            }

            override fun onCancel(dialog: ListDialog) {}
        }

        choiceDialog = ListDialog(this, listener, null, false, 0, options, null, "events_action")
        choiceDialog!!.show()
    }

    private fun performEventActionOn(eventPrefix: String, forExisting: Boolean) {
        // The name is read before the removal shifts the list.
        val entry = gestureEntries!!.get(selectedIndex)
        val name = entry.name

        if (tryRemoveSelected()) {
            var key = eventPrefix
            // When changing the event of an app-bound event (forExisting false), the text after
            // the 10-character "/Evntend!/" marker is carried over. A new torch toggle on
            // "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/ /OnApp?!/ Mail…" therefore keeps " /OnApp?!/
            // Mail…". From more options, the name is replaced whole.
            if (!forExisting && name!!.contains(" /OnApp?!/ ")) {
                val suffix = name.substring(name.indexOf("/Evntend!/") + 10)
                key = eventPrefix + suffix
            }
            saveGesture(key, entry)
            refreshGrid()
        }
    }

    /**
     * Removes the attached app from an event by cutting everything past the end marker. For
     * example, "/EvnT?!/data/EvnTAct?!/on/Evntend!/ /OnApp?!/ …" is cut back to end with
     * "/Evntend!/".
     */
    private fun addTrimmedEvent() {
        val entry = gestureEntries!!.get(selectedIndex)
        val name = entry.name

        if (tryRemoveSelected()) {
            val key = name!!.substring(0, name.indexOf("/Evntend!/") + 10)
            saveGesture(key, entry)
            refreshGrid()
        }
    }

    /**
     * Saves the grid's view state, including its scroll place, before bindGridView installs a new
     * adapter, and restores it afterwards. This stops an edit from jumping the grid back to the
     * top.
     */
    private fun refreshGrid() {
        gridView = findViewById<GridView>(R.id.gesture_grid)
        val state = gridView!!.onSaveInstanceState()
        bindGridView()
        gridView!!.onRestoreInstanceState(state)
    }

    /**
     * A confirmed deletion comes back through onResult with the tag "delete_gest".
     */
    private fun showDeleteConfirm() {
        ActionDialog(this, this, getString(R.string.gesture_delete), getString(R.string.delete_gesture_msg), "delete_gest", LauncherState.prefs).show()
    }

    /**
     * Deletes through removeSelectedGesture directly, so unlike the replace paths, no free-space
     * check runs. The grid refreshes whether or not the save succeeded.
     */
    override fun onResult(dialog: ActionDialog, confirmed: Boolean, tag: String) {
        if (confirmed) {
            if (selectedIndex != -1) {
                removeSelectedGesture()
                refreshGrid()
            } else {
                message(getString(R.string.gesture_none_selected))
            }
        }
    }

    /**
     * On confirmation, default gestures are written and the library is reloaded from the file that
     * StorageNames names.
     */
    private fun showGenerateGestures() {
        val listener = object : ActionDialog.ResultListener {
            override fun onResult(dialog: ActionDialog, confirmed: Boolean, tag: String) {
                if (confirmed) {
                    reloadGestureLibrary()
                }
            }
        }

        val title = getString(R.string.generate_gestures_title)
        val message = getString(R.string.generate_gestures_msg)
        ActionDialog(this, listener, title, message, "generate_gest", LauncherState.prefs).show()
    }

    fun showMenu(v: View) {
        val popup = PopupMenu(this, v)
        popup.inflate(R.menu.gesture_home_menu)

        popup.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.generate_default_gestures) {
                showGenerateGestures()
                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener false
        }

        popup.show()
    }

    /**
     * Stops before writing when the space check fails. Otherwise HomeActivity writes the defaults,
     * and the library, list, grid and listener are rebuilt in the same order as in onResume.
     */
    private fun reloadGestureLibrary() {
        if (!isBackupReady()) return

        HomeActivity.writeDefaultGestures(this)
        gestureLibrary = GestureLibraries.fromFile("${filesDir}${StorageNames.gestureFile()}").apply { load() }
        reloadEntries()
        bindGridView()
        bindGridListener()
    }

    /**
     * A click stores the position before the menu opens, because every menu action reads
     * selectedIndex. Each category's option list and tag must stay in step with the index handling
     * in onItemSelected.
     */
    private fun bindGridListener() {
        gridView!!.setOnItemClickListener { _, _, position, _ ->
            selectedIndex = position
            val name = gestureEntries!!.get(position).name!!

            // Options depend on the action encoded in the gesture name
            val choiceDialog: ListDialog
            // The menu built here lives in a local variable that shadows the field, so the dismiss
            // calls in other methods never reach it.
            val title = getString(R.string.gesture_menu_title)

            // The checks run in order. The app marker has to start the name, so an event with an
            // app suffix falls to the event branch. The final test matches the search-with-app form.
            if (name.startsWith(" /OnApp?!/ ")) {
                val options = arrayOf(
                    getString(R.string.gesture_change_app),
                    getString(R.string.gesture_redraw),
                    getString(R.string.gesture_more_options),
                    getString(R.string.gesture_delete)
                )
                val icons = intArrayOf(R.drawable.ic_app, R.drawable.ic_redraw, R.drawable.ic_more, R.drawable.ic_delete)
                choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "open_only")
            } else if (gestureEntries!!.get(position).name!!.startsWith("/OnAUG?!/")) {
                val options = arrayOf(
                    getString(R.string.gesture_change_service),
                    getString(R.string.gesture_redraw),
                    getString(R.string.gesture_more_options),
                    getString(R.string.gesture_delete)
                )
                val icons = intArrayOf(R.drawable.ic_service, R.drawable.ic_redraw, R.drawable.ic_more, R.drawable.ic_delete)
                choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "aug_service_only")
            } else if (gestureEntries!!.get(position).name!!.startsWith("/OnShortcut?!")) {
                val options = arrayOf(
                    getString(R.string.gesture_change_shortcut),
                    getString(R.string.gesture_redraw),
                    getString(R.string.gesture_more_options),
                    getString(R.string.gesture_delete)
                )
                val icons = intArrayOf(R.drawable.ic_shortcut, R.drawable.ic_redraw, R.drawable.ic_more, R.drawable.ic_delete)
                choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "shortcut_only")
            } else if (gestureEntries!!.get(position).name!!.contains("/EvnT?!/")) {
                // Among events, an app part anywhere in the name selects the six-option menu,
                // which adds change app and remove app.
                if (gestureEntries!!.get(position).name!!.contains(" /OnApp?!/ ")) {
                    val options = arrayOf(
                        getString(R.string.gesture_change_event),
                        getString(R.string.gesture_redraw),
                        getString(R.string.gesture_change_app),
                        getString(R.string.gesture_remove_app_event),
                        getString(R.string.gesture_more_options),
                        getString(R.string.gesture_delete)
                    )
                    val icons = intArrayOf(R.drawable.ic_event, R.drawable.ic_redraw, R.drawable.ic_app, R.drawable.ic_event, R.drawable.ic_more, R.drawable.ic_delete)
                    choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "event_open")
                } else {
                    val options = arrayOf(
                        getString(R.string.gesture_change_event),
                        getString(R.string.gesture_redraw),
                        getString(R.string.gesture_open_app),
                        getString(R.string.gesture_more_options),
                        getString(R.string.gesture_delete)
                    )
                    val icons = intArrayOf(R.drawable.ic_event, R.drawable.ic_redraw, R.drawable.ic_app, R.drawable.ic_more, R.drawable.ic_delete)
                    choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "event_only")
                }
            } else if (gestureEntries!!.get(position).name!!.contains(" / ")) {
                val options = arrayOf(
                    getString(R.string.gesture_edit_search),
                    getString(R.string.gesture_redraw),
                    getString(R.string.gesture_change_app),
                    getString(R.string.gesture_remove_app_search),
                    getString(R.string.gesture_more_options),
                    getString(R.string.gesture_delete)
                )
                val icons = intArrayOf(R.drawable.ic_search, R.drawable.ic_redraw, R.drawable.ic_app, R.drawable.ic_search, R.drawable.ic_more, R.drawable.ic_delete)
                choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "search_open")
            } else {
                // Any other name is a plain search text, such as "news".
                val options = arrayOf(
                    getString(R.string.gesture_edit_search),
                    getString(R.string.gesture_redraw),
                    getString(R.string.gesture_open_app),
                    getString(R.string.gesture_more_options),
                    getString(R.string.gesture_delete)
                )
                val icons = intArrayOf(R.drawable.ic_search, R.drawable.ic_redraw, R.drawable.ic_app, R.drawable.ic_more, R.drawable.ic_delete)
                choiceDialog = ListDialog(this, this, title, false, 0, options, icons, "search_only")
            }

            choiceDialog.show()
        }
    }

    /**
     * Routes the category menus by the tag set in bindGridListener; indexes follow each tag's
     * option order there. Picker actions behind isPro fall back to showInitialSetup, while redraw,
     * more options and delete are always available.
     */
    override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
        when (tag) {
            "search_only" -> when (index) {
                0 -> showSearchPrompt()
                1 -> showOverlayDialog()
                2 -> if (isPro) showGesturePicker() else showInitialSetup()
                3 -> showGestureOptions()
                4 -> showDeleteConfirm()
            }
            "search_open" -> when (index) {
                0 -> showSearchPrompt()
                1 -> showOverlayDialog()
                2 -> if (isPro) showGesturePicker() else showInitialSetup()
                3 -> {
                    val entry = gestureEntries!!.get(selectedIndex)
                    val name = entry.name
                    if (tryRemoveSelected()) {
                        // Cuts off the attached app: "news / Mail[!na]..." gives "news".
                        val key = name!!.substring(0, name.indexOf(" / "))
                        saveGesture(key, entry)
                        refreshGrid()
                    }
                }
                4 -> showGestureOptions()
                5 -> showDeleteConfirm()
            }
            "shortcut_only" -> when (index) {
                0 -> if (isPro) showShortcutPicker() else showInitialSetup()
                1 -> showOverlayDialog()
                2 -> showGestureOptions()
                3 -> showDeleteConfirm()
            }
            "aug_service_only" -> when (index) {
                0 -> if (isPro) showAugServicePicker() else showInitialSetup()
                1 -> showOverlayDialog()
                2 -> showGestureOptions()
                3 -> showDeleteConfirm()
            }
            "event_only" -> when (index) {
                0 -> if (isPro) openEventTypes(false) else showInitialSetup()
                1 -> showOverlayDialog()
                2 -> if (isPro) showGesturePicker() else showInitialSetup()
                3 -> showGestureOptions()
                4 -> showDeleteConfirm()
            }
            "event_open" -> when (index) {
                0 -> if (isPro) openEventTypes(false) else showInitialSetup()
                1 -> showOverlayDialog()
                2 -> if (isPro) showGesturePicker() else showInitialSetup()
                3 -> addTrimmedEvent()
                4 -> showGestureOptions()
                5 -> showDeleteConfirm()
            }
            "open_only" -> when (index) {
                0 -> if (isPro) showGesturePicker() else showInitialSetup()
                1 -> showOverlayDialog()
                2 -> showGestureOptions()
                3 -> showDeleteConfirm()
            }
        }
    }

    override fun onCancel(dialog: ListDialog) {}

    /**
     * Starts the picked app's shortcut configuration screen, remembering pendingPackage for the
     * result. The legacy CREATE_SHORTCUT intent is used when the key has no user, below Android 8,
     * or when no activity info exists; otherwise LauncherApps supplies an IntentSender. Both
     * success paths return early, so reaching the end means a start failed.
     */
    private fun showShortcutPicker() {
        val selector = object : WidgetPickerDialog.PickListener {
            override fun onWidgetPicked(info: WidgetInfo, source: String) {
                pendingPackage = info.componentName!!.packageName
                val key = with(LauncherState) { info.componentName!!.packageName.parseKey() }

                if (key.user == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || info.activityInfo == null) {
                    try {
                        val intent = Intent("android.intent.action.CREATE_SHORTCUT")
                        intent.setComponent(ComponentName(key.packageName, info.componentName!!.className))
                        startActivityForResult(intent, requestCode)
                        return
                    } catch (e: ActivityNotFoundException) {
                    }
                } else {
                    try {
                        val launcherApps = LauncherState.launcherApps
                        val activityInfo = info.activityInfo!!
                        val intentSender = launcherApps.getShortcutConfigActivityIntent(activityInfo)
                        startIntentSenderForResult(intentSender!!, requestCode, null, 0, 0, 0)
                        return
                    } catch (e: SecurityException) {
                        // A SecurityException reports that the profile's shortcut was refused,
                        // then returns without showing the generic error.
                        message(getString(R.string.profile_shortcut_denied))
                        return
                    } catch (e: IntentSender.SendIntentException) {
                    }
                }

                message(getString(R.string.shortcut_add_error))
            }
        }
        WidgetPickerDialog(this, selector, "shortcut_geshome")
    }

    /**
     * Only accepted results of this screen's shortcut request reach handleShortcutResult;
     * cancelled results are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            handleShortcutResult(data)
        }
    }

    /**
     * From Android 8, ShortcutResolver is tried first, and a resolved shortcut is keyed by title,
     * package, the double marker and its id. If nothing resolves and the package names a profile,
     * the method stops with a message. Otherwise it falls back to the legacy extras, keyed by
     * name, package and the intent as a URI. Any exception shows the add error.
     */
    private fun handleShortcutResult(data: Intent?) {
        if (data == null) return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val item = ItemInfo()
                val shortcut = ShortcutResolver(this).resolve(item, data)
                if (shortcut != null) {
                    val key = "/OnShortcut?!${shortcut.title}[!na]${pendingPackage}[!cln]${LauncherState.shortcutDoubleMarker}${shortcut.shortcutId}"
                    val entry = gestureEntries!!.get(selectedIndex)
                    if (!tryRemoveSelected()) {
                        return
                    }
                    saveGesture(key, entry)
                    refreshGrid()
                    return
                }
                if (LauncherState.parseProfileId(pendingPackage!!) != null) {
                    message(getString(R.string.profile_shortcut_unsupported))
                    return
                }
            }

            val extras = data.extras!!
            // Without EXTRA_SHORTCUT_INTENT there is nothing to launch, so the add is refused.
            val intent = extras.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent?
            if (intent == null) {
                message(getString(R.string.shortcut_add_error))
                return
            }

            val name = extras.get(Intent.EXTRA_SHORTCUT_NAME)!!
            val key = "/OnShortcut?!${name}[!na]${pendingPackage}[!cln]${intent.toUri(0)}"

            val entry = gestureEntries!!.get(selectedIndex)
            if (tryRemoveSelected()) {
                saveGesture(key, entry)
                refreshGrid()
            }
        } catch (e: Exception) {
            message(getString(R.string.shortcut_add_error))
        }
    }

    /**
     * Shows the stroke just drawn at 100×100. The use button cancels both dialogs and then swaps
     * the stroke in, and any exception from that swap is ignored.
     */
    private fun showGestureImagePreview(gesture: Gesture?) {
        if (gesture == null) {
            message(getString(R.string.gesture_no_stroke))
            return
        }

        if (previewDialog != null) {
            previewDialog!!.cancel()
        }

        val builder = AlertDialog.Builder(this, if (LauncherState.prefs.getInt("THEME", 0) == 1) 4 else 5)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.gesture_preview_dialog, null as ViewGroup?, false)

        val openButton = view.findViewById<View>(R.id.preview_use)
        openButton.setOnClickListener {
            try {
                if (previewDialog != null) {
                    previewDialog!!.cancel()
                }
                overlayDialog!!.cancel()
                replaceGesture(gesture)
            } catch (e: Exception) {
            }
        }

        val closeButton = view.findViewById<View>(R.id.preview_close)
        closeButton.setOnClickListener { previewDialog!!.cancel() }

        val imageView = view.findViewById<ImageView>(R.id.preview_image)
        imageView.setImageBitmap(gesture.toBitmap(100, 100, 10, -256))

        builder.setView(view)
        previewDialog = builder.create()
        previewDialog!!.show()
    }

    /**
     * The same entry object receives the new stroke and is saved under its old name, so only the
     * drawing changes.
     */
    private fun replaceGesture(newGesture: Gesture?) {
        if (newGesture == null) {
            message(getString(R.string.gesture_no_stroke))
            return
        }

        // The entry is read before tryRemoveSelected, because its removal shifts the list.
        val entry = gestureEntries!!.get(selectedIndex)

        if (tryRemoveSelected()) {
            entry.gesture = newGesture
            saveGesture(entry.name, entry)
            refreshGrid()
        }
    }

    /**
     * Opens a drawing pad, cancelling any earlier one first. Each finished stroke goes to
     * showGestureImagePreview, which may replace the selected gesture.
     */
    private fun showOverlayDialog() {
        if (overlayDialog != null) {
            overlayDialog!!.cancel()
        }

        val builder = AlertDialog.Builder(this, if (LauncherState.prefs.getInt("THEME", 0) == 1) 4 else 5)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.gesture_redraw_dialog, null as ViewGroup?, false)

        val closeButton = view.findViewById<View>(R.id.redraw_close)
        closeButton.setOnClickListener { overlayDialog!!.cancel() }

        val overlay = view.findViewById<View>(R.id.redraw_overlay) as HomeGestureOverlay
        overlay.setGestureColor(-256)

        (view.findViewById<View>(R.id.redraw_overlay) as HomeGestureOverlay).addGestureListener(object : HomeGestureOverlay.GestureListener {
            override fun onGesturePerformed(overlay: HomeGestureOverlay, gesture: Gesture?) {
                showGestureImagePreview(gesture)
            }
        })

        builder.setView(view)
        overlayDialog = builder.create()
        overlayDialog!!.show()
    }

    private fun hideActionBar() {
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }
    }

    /**
     * Pairs one stored stroke with its name, and the name carries the action markers.
     */
    private inner class GestureEntry {
        var gesture: Gesture? = null
        var name: String? = null
    }

    /**
     * Backs the grid with the live gestureEntries list, so changes appear once refreshGrid sets a
     * new adapter.
     */
    private inner class GestureAdapter(context: Context) : ArrayAdapter<GestureEntry>(context, R.layout.gesture_item, gestureEntries!!) {

        /**
         * Gives each row its own view type. The list only recycles a view for a row of the same
         * type, so each position gets back only its own earlier view.
         */
        override fun getViewTypeCount(): Int {
            return count
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.gesture_item, null as ViewGroup?, false)
            }

            val imageView = view!!.findViewById<ImageView>(R.id.gesture_item_image)
            val titleView = view.findViewById<TextView>(R.id.gesture_item_title)
            val subtitleView = view.findViewById<TextView>(R.id.gesture_item_subtitle)

            val gesture = gestureEntries!!.get(position).gesture
            imageView.setImageBitmap(gesture!!.toBitmap(60, 60, 6, -256))
            // The icon and title sizes and the text colour of SizeSettings' gesture grid
            val prefs = LauncherState.prefs
            // Sizes are pixel values, read from preferences on every bind.
            val iconSize = prefs.getInt("GESIMGHEIGHT", 50)
            imageView.layoutParams.width = iconSize
            imageView.layoutParams.height = iconSize
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt("GESTXTSIZE", 10).toFloat())
            val textColor = prefs.getInt("GESTXTCLR", Color.WHITE)
            titleView.setTextColor(textColor)
            subtitleView.setTextColor(textColor)

            val name = gestureEntries!!.get(position).name!!

            // Titles are parsed from the name. Events are checked first, because an event with an
            // app also contains the app marker. For example, "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/"
            // shows "wifi : on".
            if (name.contains("/EvnT?!/")) {
                val eventType = name.substring(name.indexOf("/EvnT?!/") + 8, name.indexOf("/EvnTAct?!/"))
                val action = name.substring(name.indexOf("/EvnTAct?!/") + 11, name.indexOf("/Evntend!/"))
                titleView.text = "$eventType : $action"

                if (name.contains(" /OnApp?!/ ")) {
                    val packageName = name.substring(name.indexOf("[!cln]") + 6)
                    // The app label appears only when its package is not hidden.
                    if (isPackageAllowed(packageName)) {
                        val label = name.substring(name.indexOf(" /OnApp?!/ ") + 11, name.indexOf("[!na]"))
                        subtitleView.text = String.format(getString(R.string.gesture_with_app), label)
                    }
                }
            } else if (name.contains(" /OnApp?!/ ")) {
                // Fixed offsets skip the leading marker: 11 for " /OnApp?!/ ", 13 for
                // "/OnShortcut?!" below, and 9 for "/OnAUG?!/".
                val label = name.substring(11, name.indexOf("[!na]"))
                titleView.text = label
                subtitleView.setText(R.string.gesture_app_subtitle)
            } else if (name.contains("/OnShortcut?!")) {
                val label = name.substring(13, name.indexOf("[!na]"))
                titleView.text = label
                subtitleView.setText(R.string.gesture_shortcut_subtitle)
            } else if (name.contains("/OnAUG?!/")) {
                val label = name.substring(9, name.indexOf("[!na]"))
                titleView.text = label
                subtitleView.setText(R.string.gesture_service_subtitle)
            } else if (name.contains(" / ")) {
                // For "news / Mail[!na]…", the title uses "news" and the subtitle uses "Mail".
                val label = name.substring(0, name.indexOf(" / "))
                titleView.text = String.format(getString(R.string.gesture_search_title), label)
                if (isPackageAllowed(name.substring(name.indexOf("[!cln]") + 6))) {
                    val appLabel = name.substring(name.indexOf(" / ") + 3, name.indexOf("[!na]"))
                    subtitleView.text = String.format(getString(R.string.gesture_with_app), appLabel)
                }
            } else {
                titleView.text = String.format(getString(R.string.gesture_search_title), gestureEntries!!.get(position).name!!)
            }

            return view
        }
    }

    /**
     * Merges the picked app into the current name instead of replacing it. An app entry is
     * replaced, an event keeps its event part and gains the app, a search with an app keeps its
     * text and swaps the app, and a plain search gains one. For example, "news" with Mail becomes
     * "news / Mail[!na]Main[!cln]pkg.mail". If tryRemoveSelected refuses, nothing is saved.
     */
    override fun onAppSelected(dialog: AppPickerDialog, label: String?, activityName: String?, packageName: String?, tag: String) {
        try {
            val key: String
            // The entry is read before the removal shifts the list.
            val entry = gestureEntries!!.get(selectedIndex)
            val name = entry.name!!

            if (name.startsWith(" /OnApp?!/ ")) {
                if (tryRemoveSelected()) {
                    key = " /OnApp?!/ ${label}[!na]${activityName}[!cln]${packageName}"
                } else {
                    return
                }
            } else if (name.contains("/EvnT?!/")) {
                if (tryRemoveSelected()) {
                    key = name.substring(0, name.indexOf("/Evntend!/") + 10) + " /OnApp?!/ ${label}[!na]${activityName}[!cln]${packageName}"
                } else {
                    return
                }
            } else {
                if (name.contains(" / ")) {
                    if (tryRemoveSelected()) {
                        key = name.substring(0, name.indexOf(" / ")) + " / ${label}[!na]${activityName}[!cln]${packageName}"
                    } else {
                        return
                    }
                } else {
                    if (tryRemoveSelected()) {
                        key = "${name} / ${label}[!na]${activityName}[!cln]${packageName}"
                    } else {
                        return
                    }
                }
            }

            saveGesture(key, entry)
            refreshGrid()
        } catch (e: Exception) {
            message(getString(R.string.app_select_error))
        }
    }
}
