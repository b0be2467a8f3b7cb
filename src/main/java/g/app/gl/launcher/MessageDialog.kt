package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.widget.TextView

/**
 * One icon, one message and one button. Constructing it shows it. The message string, when given,
 * replaces the text of messageRes; the button hands messageRes back to the listener, so the caller
 * can tell which message was answered. type is the caller's kind of message (3: completed).
 */
class MessageDialog(
    context: Context,
    iconRes: Int,
    private val messageRes: Int,
    buttonRes: Int,
    private val listener: OnDialogActionListener,
    message: String?,
    type: Int
) {
    private val dialog: AlertDialog

    interface OnDialogActionListener {
        fun onAction(messageRes: Int)
    }

    init {
        val theme = if (LauncherState.prefs.getInt("THEME", 0) == 0) {
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        } else {
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        }
        dialog = AlertDialog.Builder(context, theme)
            .setMessage(message ?: context.getString(messageRes))
            .setPositiveButton(buttonRes) { _, _ -> listener.onAction(messageRes) }
            .show()
        // An AlertDialog draws its own icon only beside a title: the icon goes before the message
        dialog.findViewById<TextView>(android.R.id.message).apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
            compoundDrawablePadding = (16 * resources.displayMetrics.density).toInt()
        }
    }

    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
    }
}
