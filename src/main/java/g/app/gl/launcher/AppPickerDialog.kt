package g.app.gl.launcher

import android.content.Context
import android.content.Intent

/**
 * Picks an installed app (showApps) or one of the launcher's own actions, run as "AUG services"
 * by the home screen (package g.app.gl.al, the action as the activity name).
 */
class AppPickerDialog(
    private val context: Context,
    private val listener: SelectListener,
    private val tag: String,
    private val showApps: Boolean
) {
    interface SelectListener {
        fun onAppSelected(dialog: AppPickerDialog, label: String?, activityName: String?, packageName: String?, tag: String)
    }

    fun show() {
        val entries = ArrayList<AppDetail>()
        if (showApps) {
            val pm = context.packageManager
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            for (info in pm.queryIntentActivities(main, 0)) {
                val app = AppDetail()
                app.label = info.loadLabel(pm).toString()
                app.packageName = info.activityInfo.packageName
                app.className = info.activityInfo.name
                app.icon = info.loadIcon(pm)
                entries.add(app)
            }
            entries.sortBy { it.label!!.lowercase() }
        } else {
            val labels = context.resources.getStringArray(R.array.aug_service_labels)
            val actions = context.resources.getStringArray(R.array.aug_service_actions)
            for (i in labels.indices) {
                val app = AppDetail()
                app.label = labels[i]
                app.packageName = LauncherState.appPackage
                app.className = actions[i]
                entries.add(app)
            }
        }
        val choice = object : ListDialog.ChoiceListener {
            override fun onItemSelected(dialog: ListDialog, index: Int, tag: String) {
                val app = entries[index]
                listener.onAppSelected(this@AppPickerDialog, app.label, app.className, app.packageName, tag)
            }

            override fun onCancel(dialog: ListDialog) {}
        }
        ListDialog(context, choice, entries, -1, tag).show()
    }
}
