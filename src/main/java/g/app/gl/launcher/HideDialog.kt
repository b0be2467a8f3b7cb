package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import app.upgrade.AppDatabase

/**
 * The password-recovery question. It shows itself at once with the question saved in table
 * forgot; the answer saved in forgotans confirms it, a wrong answer keeps it open.
 */
class HideDialog(context: Context, private val listener: HideDialogListener) {

    interface HideDialogListener {
        fun onCancel()
        fun onConfirm()
    }

    private val dialog: AlertDialog

    init {
        var question = ""
        val forgot = AppDatabase.getForgotDb().rawQuery("SELECT * FROM forgot", null)
        if (forgot.moveToNext()) {
            val questions = intArrayOf(R.string.question_quo1, R.string.question_quo2, R.string.question_quo3, R.string.question_quo6)
            val index = forgot.getInt(0)
            question = if (index in questions.indices) context.getString(questions[index]) else forgot.getString(1)
        }
        forgot.close()
        val answer = EditText(context)
        answer.setHint(R.string.recovery_answer)
        val theme = if (LauncherState.prefs.getInt("THEME", 0) == 0) 5 else 4
        dialog = AlertDialog.Builder(context, theme)
            .setTitle(question)
            .setView(answer)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onCancel() }
            .setOnCancelListener { listener.onCancel() }
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (answer.text.toString().trim() == savedAnswer()) {
                dialog.dismiss()
                listener.onConfirm()
            } else {
                answer.error = context.getString(R.string.recovery_wrong)
            }
        }
    }

    private fun savedAnswer(): String? {
        val cursor = AppDatabase.getForgotDb().rawQuery("SELECT * FROM forgotans", null)
        val saved = if (cursor.moveToNext()) cursor.getString(0) else null
        cursor.close()
        return saved
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
