package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences

/** A yes/no question; either button closes it and reports the answer with the tag. */
class ActionDialog(
    context: Context,
    private val listener: ResultListener,
    title: String,
    message: String,
    private val tag: String,
    prefs: SharedPreferences
) {
    private val dialog: AlertDialog

    init {
        val theme = if (prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        dialog = AlertDialog.Builder(context, theme)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes) { _, _ -> listener.onResult(this, true, tag) }
            .setNegativeButton(android.R.string.no) { _, _ -> listener.onResult(this, false, tag) }
            .create()
    }

    interface ResultListener {
        fun onResult(dialog: ActionDialog, confirmed: Boolean, tag: String)
    }

    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
