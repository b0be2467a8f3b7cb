/*
 * A preference whose key names a swipe type, with the stored label as its summary. A click opens a
 * three-item list: the first two items open an app picker, whose pick replaces this type's row in
 * the swipe table and writes the activity name and label to prefs; the third opens a widget picker
 * that passes its pick, the key and this preference to GLsettings' listener.
 */
package g.app.gl.al.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import app.upgrade.AppDatabase
import g.app.gl.al.activity.GLsettings
import g.app.gl.launcher.AppPickerDialog
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.R
import g.app.gl.launcher.WidgetInfo
import g.app.gl.launcher.WidgetPickerDialog

/** One swipe action (its key is the swipe type): shows the label of the action stored for it, and a click picks another. */
class Swipe_pref(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    init {
        // Preference's constructor has already read the key from the layout attributes, so it can
        // be used here; with nothing stored the summary is the none label.
        summary = LauncherState.prefs.getString(key, LauncherState.noneLabel)
    }

    // An app or a launcher action is stored here; a shortcut goes to GLsettings, which waits for the app's result.
    override fun onClick() {
        val picked = object : AppPickerDialog.SelectListener {
            override fun onAppSelected(dialog: AppPickerDialog, label: String?, activityName: String?, packageName: String?, tag: String) {
                // Deleting first keeps at most one row per swipe type, so a new pick replaces the
                // earlier action; the row holds type, package and activity in that order.
                AppDatabase.getDatabase().execSQL("DELETE FROM swipe WHERE type=?", arrayOf<Any?>(key))
                AppDatabase.getDatabase().execSQL("INSERT INTO swipe VALUES(?,?,?);", arrayOf<Any?>(key, packageName, activityName))
                // The label is stored under the key itself and the activity name under the key
                // plus "cna"; the summary is updated at once instead of waiting for the preference
                // to be rebuilt.
                LauncherState.prefs.edit().putString(key + "cna", activityName).putString(key, label).apply()
                summary = label
            }
        }
        val choice = object : ListDialog.ChoiceListener {
            override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
                when (index) {
                    // Indexes follow the order of the options array below: open app, run service,
                    // open shortcut; the two app pickers differ only in their fourth argument.
                    0 -> AppPickerDialog(context, picked, key, true).show()
                    1 -> AppPickerDialog(context, picked, key, false).show()
                    2 -> WidgetPickerDialog(context, object : WidgetPickerDialog.PickListener {
                        override fun onWidgetPicked(info: WidgetInfo, source: String) {
                            GLsettings.getListener()!!.onPick(info, key, this@Swipe_pref)
                        }
                    }, key)
                }
            }

            // Cancelling the list leaves the stored action and the summary as they were.
            override fun onCancel(dialog: ListDialog) {}
        }
        val options = arrayOf(R.string.gesture_open_app, R.string.gesture_run_service, R.string.gesture_open_shortcut)
        // Each string id in options becomes one item's text, so the list always has exactly the
        // three choices handled above.
        ListDialog(context, choice, title.toString(), false, -1, Array(3) { context.getString(options[it]) }, null, key).show()
    }
}
