/*
 * Builds a themed text-entry dialog once, in the constructor, and passes the trimmed entry to a
 * SubmitListener that decides whether the dialog closes. The constructor stores the listener and
 * the starting text, inflates the layout, colors it from LauncherState.sp and wires the OK and
 * cancel buttons. Callers then call show(). While it is open they may call showError or
 * setInputFilters on the text box, and dismiss() closes it. LauncherState.sp must already be
 * initialized, because coloring reads it during construction.
 */
package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class InputDialog(
    context: Context,
    listener: SubmitListener,
    existingValue: String,
    title: String,
    msg: String,
    hint: String
) {
    private val context: Context
    private var dialog: AlertDialog? = null
    private val listener: SubmitListener

    private var input: EditText? = null
    /**
     * Copied into the text box once by buildView; later edits do not update it.
     */
    private var initialText: String

    init {
        this.context = context

        this.listener = listener

        initialText = existingValue

        buildView(title, msg, hint)
    }

    private fun buildView(title: String, msg: String, hint: String) {
        // The root view also receives the background color, so the whole dialog body takes the
        // preference color.
        val inputView: View = LayoutInflater.from(context).inflate(R.layout.input_dialog, null, false)
        input = inputView.findViewById<EditText>(R.id.input_box_inputText)
        applyColors(inputView)
        val titleBar = inputView.findViewById<TextView>(R.id.input_box_titleBar)
        titleBar.setText(title)
        val messageView = inputView.findViewById<TextView>(R.id.input_box_msgText)
        messageView.setText(msg)
        // applyColors runs before this line, so the caller's hint replaces the search hint that
        // applyColors sets.
        input!!.setHint(hint)
        input!!.setText(initialText)
        inputView.findViewById<View>(R.id.input_box_ok).setOnClickListener { this.onConfirm(it) }
        inputView.findViewById<View>(R.id.input_box_cancel).setOnClickListener { this.onCancel(it) }
        // The dialog is only created here, so show() is needed to display it.
        dialog = AlertDialog.Builder(context).setView(inputView).create()
    }

    /**
     * Runs when OK is clicked: it trims the entry and submits it, and closes the dialog only if
     * the listener accepts it.
     */
    private fun onConfirm(view: View) {
        val value = input!!.getText().toString()
        var start = 0
        var end = value.length - 1
        var foundStart = false

        // Trims characters with code 32 or below from both ends. start first walks forward to the
        // first visible character, then end walks back. For "  ab " start stops at 2 and end at 3,
        // giving "ab". An empty or all-blank entry leaves start one past end, which yields an
        // empty string.
        while (start <= end) {
            val current = if (foundStart) end else start
            val isEmpty = value[current].code <= 32

            if (!foundStart) {
                if (!isEmpty) {
                    foundStart = true
                    continue
                }

                start++
                continue
            }

            if (isEmpty) {
                end--
                continue
            }

            break
        }

        val trimmed = value.subSequence(start, end + 1).toString()

        // The dialog closes only when onSubmit returns true, so a listener can keep it open, for
        // example after calling showError.
        if (listener.onSubmit(trimmed)) {
            this.dismiss()
        }
    }

    private fun onCancel(view: View) {
        this.dismiss()
    }

    private fun applyColors(view: View) {
        val colors = LauncherState.sp

        // DESC: read color preferences for input dialog
        val triColor: Int = colors.getInt("DALERTTXTCLR", Color.BLACK)
        // The message and the input text share triColor, and both buttons share actionColors.
        val actionColors: Int = colors.getInt("DALERTBTNCLR", -15623962)
        val titleColor: Int = colors.getInt("DALERTTITLECLR", -32768)

        view.setBackgroundColor(colors.getInt("DALERTBKCLR", Color.WHITE))

        val msgView = view.findViewById<TextView>(R.id.input_box_msgText)
        msgView.setTextColor(triColor)

        val titleView = view.findViewById<TextView>(R.id.input_box_titleBar)
        titleView.setTextColor(titleColor)

        val cancelButton = view.findViewById<Button>(R.id.input_box_cancel)
        cancelButton.setTextColor(actionColors)

        val okButton = view.findViewById<Button>(R.id.input_box_ok)
        okButton.setTextColor(actionColors)

        val inputView = view.findViewById<EditText>(R.id.input_box_inputText)
        inputView.setTextColor(triColor)
        // The hint keeps the text color but uses alpha 120 of 255, so it looks fainter than typed
        // text.
        inputView.setHintTextColor(Color.argb(120, Color.red(triColor), Color.green(triColor), Color.blue(triColor)))
        inputView.setHint(R.string.search)
    }

    interface SubmitListener {
        /**
         * Returning false leaves the dialog open with the entered text unchanged.
         */
        fun onSubmit(input: String): Boolean
    }

    /**
     * Uses cancel() to close the dialog. The dialog is set in the constructor, so the null check
     * only satisfies the nullable type.
     */
    fun dismiss() {
        if (dialog != null) {
            dialog!!.cancel()
        }
    }

    /**
     * The error is shown on the text box itself, and the dialog stays open.
     */
    fun showError(error: String) {
        input!!.setError(error)
    }

    fun setInputFilters(filters: Array<InputFilter>) {
        input!!.setFilters(filters)
    }

    fun show() {
        if (dialog != null) {
            dialog!!.show()
        }
    }
}
