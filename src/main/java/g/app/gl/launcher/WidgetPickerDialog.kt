/*
 * Queries every activity that answers ACTION_CREATE_SHORTCUT, sorts them by lower-cased label and
 * shows them at construction as rows of a ListDialog. A picked row's index points back into that
 * same sorted list, so the listener gets that activity's component in a WidgetInfo, together with
 * the tag passed through the dialog as source.
 */
package g.app.gl.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Lists the apps' shortcut-config activities (CREATE_SHORTCUT) at once; the picked one goes to PickListener. */
class WidgetPickerDialog(context: Context, listener: PickListener, tag: String) {

    interface PickListener {
        fun onWidgetPicked(info: WidgetInfo, source: String)
    }

    init {
        val pm = context.packageManager
        val found = pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)
            .sortedBy { it.loadLabel(pm).toString().lowercase() }
        val entries = ArrayList<AppDetail>()
        // Rows are added in the order of found, so row index and list index stay the same.
        for (info in found) {
            val entry = AppDetail()
            entry.label = info.loadLabel(pm).toString()
            entry.icon = info.loadIcon(pm)
            entries.add(entry)
        }
        val choice = object : ListDialog.ChoiceListener {
            override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
                // Cancelling does nothing, and the listener is only called for a picked row.
                val activity = found[index].activityInfo
                listener.onWidgetPicked(WidgetInfo(ComponentName(activity.packageName, activity.name)), tag)
            }

            override fun onCancel(dialog: ListDialog) {}
        }
        ListDialog(context, choice, entries, -1, tag).show()
    }
}
