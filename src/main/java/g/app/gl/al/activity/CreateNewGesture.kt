/*
 * Lets the user draw a stroke and then choose what it should do. onGesturePerformed keeps the
 * stroke and offers five kinds. onItemSelected, onAppSelected, the search input and
 * onActivityResult each build a name in the marker encoding. Every path ends in save, which adds
 * the stroke under that name to the gesture file and finishes. The fields gesture, eventType and
 * shortcutPackage carry state from one dialog callback to the next.
 */
package g.app.gl.al.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.dock.ItemInfo
import app.upgrade.StorageNames
import g.app.gl.al.R
import g.app.gl.launcher.AppPickerDialog
import g.app.gl.launcher.HomeGestureOverlay
import g.app.gl.launcher.InputDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.ThemeHelper
import g.app.gl.launcher.WidgetInfo
import g.app.gl.launcher.WidgetPickerDialog
import shortcut.ShortcutResolver

/**
 * Draws a new home gesture, asks what it does and adds it to the gesture file under a name in
 * the encoding GestureHomeList reads (an app, a launcher action, a shortcut, a search text or an
 * event).
 */
class CreateNewGesture : AppCompatActivity(), HomeGestureOverlay.GestureListener, ListDialog.ChoiceListener,
    AppPickerDialog.SelectListener {

    /**
     * This is set before the kind dialog opens, so every later save stores this stroke.
     */
    private var gesture: Gesture? = null
    private var inputDialog: InputDialog? = null
    private var shortcutPackage: String? = null
    /**
     * The first four entries line up with the first four labels in the events branch. "torch" is
     * appended, fifth, only on devices with a flash.
     */
    private val eventTypes = mutableListOf("wifi", "hotspot", "data", "bluetooth")
    private var eventType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the activity's views pick it up.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        setTitle(R.string.create_gesture_title)
        val overlay = HomeGestureOverlay(this)
        overlay.setGestureColor(ThemeHelper.getHighlightColor())
        overlay.addGestureListener(this)
        setContentView(overlay)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) eventTypes.add("torch")
    }

    override fun onGesturePerformed(overlay: HomeGestureOverlay, gesture: Gesture?) {
        // A null stroke opens nothing, so the field keeps its earlier value.
        if (gesture == null) return
        this.gesture = gesture
        val options = arrayOf(
            getString(R.string.gesture_open_app),
            getString(R.string.gesture_run_service),
            getString(R.string.gesture_open_shortcut),
            getString(R.string.gesture_search),
            getString(R.string.gesture_event)
        )
        val icons = intArrayOf(R.drawable.ic_app, R.drawable.ic_service, R.drawable.ic_shortcut, R.drawable.ic_search, R.drawable.ic_event)
        // The stroke's 60 by 60 bitmap, inset 6 and drawn in the highlight colour, goes with the
        // tag "new_gesture" that onItemSelected routes on.
        ListDialog(this, this, null, false, 0, options, icons, "new_gesture", gesture.toBitmap(60, 60, 6, ThemeHelper.getHighlightColor())).show()
    }

    override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
        when (tag) {
            "new_gesture" -> when (index) {
                // The tag chosen here ("gesture" or another) picks the marker in onAppSelected.
                0 -> AppPickerDialog(this, this, "gesture", true).show()
                1 -> AppPickerDialog(this, this, "run_augl_service_seges", false).show()
                2 -> WidgetPickerDialog(this, object : WidgetPickerDialog.PickListener {
                    override fun onWidgetPicked(info: WidgetInfo, source: String) = startShortcutConfig(info)
                }, "shortcut_geshome")
                3 -> askSearchText()
                4 -> {
                    val labels = intArrayOf(R.string.event_wifi, R.string.event_hotspot, R.string.event_data, R.string.event_bluetooth, R.string.event_torch)
                    // The list is sized by eventTypes, so without a flash the fifth label is never
                    // shown.
                    val items = Array(eventTypes.size) { getString(labels[it]) }
                    ListDialog(this, this, null, false, 0, items, null, "events").show()
                }
            }
            "events" -> {
                // This is kept for the "events_action" callback, which receives only the index.
                eventType = eventTypes[index]
                // The same kinds GestureHomeList stores as toggle or on only.
                val fixed = when {
                    // These kinds skip the action question. For example, wifi on API 29+ saves
                    // "/EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/".
                    eventType == "wifi" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "toggle"
                    eventType == "hotspot" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> "toggle"
                    eventType == "torch" -> "toggle"
                    eventType == "data" -> "on"
                    else -> null
                }
                if (fixed != null) {
                    save("/EvnT?!/$eventType/EvnTAct?!/$fixed/Evntend!/")
                } else {
                    val actions = arrayOf(getString(R.string.event_on), getString(R.string.event_off), getString(R.string.event_toggle))
                    // The order on, off, toggle must match the array that "events_action" indexes.
                    ListDialog(this, this, null, false, 0, actions, null, "events_action").show()
                }
            }
            "events_action" -> save("/EvnT?!/$eventType/EvnTAct?!/${arrayOf("on", "off", "toggle")[index]}/Evntend!/")
        }
    }

    override fun onCancel(dialog: ListDialog) {}

    override fun onAppSelected(dialog: AppPickerDialog, label: String?, activityName: String?, packageName: String?, tag: String) {
        // The app marker has a space on each side, and the other marker has none. For example,
        // label Clock, activity a.b.Main and package a.b give " /OnApp?!/
        // Clock[!na]a.b.Main[!cln]a.b".
        val marker = if (tag == "gesture") " /OnApp?!/ " else "/OnAUG?!/"
        save("$marker$label[!na]$activityName[!cln]$packageName")
    }

    private fun askSearchText() {
        val listener = object : InputDialog.SubmitListener {
            override fun onSubmit(input: String): Boolean {
                val error = when {
                    input == "" -> R.string.gesture_name_empty
                    // Text holding "?!" or " / " is refused because it would read back as another
                    // kind or as a search with a target package.
                    input.contains("?!") || input.contains(" / ") -> R.string.gesture_name_reserved
                    else -> 0
                }
                if (error != 0) {
                    inputDialog!!.showError(getString(error))
                    return false
                }
                save(input)
                return true
            }
        }
        inputDialog = InputDialog(this, listener, "", getString(R.string.gesture_input_title),
            getString(R.string.gesture_name_msg), getString(R.string.gesture_input_hint))
        inputDialog!!.show()
    }

    private fun startShortcutConfig(info: WidgetInfo) {
        // The package is kept now because the result Intent does not carry it; a null
        // componentName throws here.
        shortcutPackage = info.componentName!!.packageName
        try {
            // Request code 112 is the only one that onActivityResult accepts.
            startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.componentName), 112)
        } catch (e: ActivityNotFoundException) {
            toast(R.string.shortcut_add_error)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result leaves the activity open and saves nothing.
        if (requestCode != 112 || resultCode != RESULT_OK || data == null) return
        // A pinned shortcut (API 26+) is stored by its id behind the double marker, a legacy one
        // by its intent URI, as in GestureHomeList.
        val shortcut = ShortcutResolver(this).resolve(ItemInfo(), data)
        val intent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
        when {
            // This puts the pinned id after the double marker. For example, title Notes, package
            // a.b and id s1 give "/OnShortcut?!Notes[!na]a.b[!cln]" followed by the marker and
            // then s1.
            shortcut != null -> save("/OnShortcut?!${shortcut.title}[!na]$shortcutPackage[!cln]${LauncherState.shortcutDoubleMarker}${shortcut.shortcutId}")
            intent != null -> save("/OnShortcut?!${data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)}[!na]$shortcutPackage[!cln]${intent.toUri(0)}")
            else -> toast(R.string.shortcut_add_error)
        }
    }

    private fun save(name: String) {
        // The path is filesDir followed by "/geshome", the same file that HomeActivity reads.
        val library = GestureLibraries.fromFile("$filesDir${StorageNames.gestureFile()}")
        // Loading first keeps the gestures already stored, since save writes the whole library
        // back.
        library.load()
        library.addGesture(name, gesture)
        // On failure the activity stays open, so the user can pick again with the same stroke.
        if (library.save()) {
            toast(R.string.gesture_saved)
            finish()
        } else {
            toast(R.string.storage_unavailable)
        }
    }

    private fun toast(text: Int) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
