/*
 * Builds a two-button confirmation popup from the darkdialog_2para_noinput layout and reports each
 * button press to a ResultListener, along with the caller's `which` tag. The first and third
 * constructors take their colors from SharedPreferences. The second uses a fixed background and
 * picks button labels from `which`. Every button handler cancels the dialog and then calls
 * onResult: true for the positive button, false for the negative. Callers construct the dialog,
 * optionally call setCancelable, then call show; dismiss closes it without notifying the listener.
 */
package g.app.gl.al

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class ConfirmDialog {
    /**
     * Set at the end of every constructor; show, dismiss, setCancelable and all button handlers
     * dereference it with !!, relying on that.
     */
    private var dialog: AlertDialog? = null
    private val listener: ResultListener

    interface ResultListener {
        /**
         * `which` echoes the tag given to the constructor, so one listener can tell several
         * dialogs apart.
         */
        fun onResult(dialog: ConfirmDialog?, confirmed: Boolean, which: String?)
    }

    /**
     * Applies colors only; the message, title and button labels stay as the layout defines them.
     */
    constructor(context: Context, listen: ResultListener, which: String, sp: SharedPreferences) {
        listener = listen
        val v = LayoutInflater.from(context).inflate(R.layout.darkdialog_2para_noinput, null, false)
        // Each color is read under its own key and falls back to the shown default when the
        // preference is unset.
        val txtClr = sp.getInt("DALERTTXTCLR", -0x1000000)
        val btnClr = sp.getInt("DALERTBTNCLR", -0xee671a)
        val titleClr = sp.getInt("DALERTTITLECLR", -0x8000)
        val bkClr = sp.getInt("DALERTBKCLR", -0x1)

        //Paint (Here we set all required values)
        v.setBackgroundColor(bkClr)
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaNI).setTextColor(txtClr)
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaTitleNI).setTextColor(titleClr)
        v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setTextColor(btnClr)
        v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).setTextColor(btnClr)

        //Set click listeners
        v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setOnClickListener { view: View -> this.confirmTwo(which, view) }
        // Both buttons capture the same `which`, so the listener learns the answer only through
        // `confirmed`.
        v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).setOnClickListener { view: View -> this.dismissTwo(which, view) }
        if (dialog != null) dialog!!.cancel()
        dialog = AlertDialog.Builder(context).setView(v).create()
    }

    /**
     * This variant reads no preferences and derives its labels from `which`.
     */
    constructor(context: Context, listen: ResultListener, msg: String, title: String, which: String) {
        listener = listen
        val v = LayoutInflater.from(context).inflate(R.layout.darkdialog_2para_noinput, null, false)
        v.setBackgroundColor(-0x1)
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaNI).text = msg
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaTitleNI).text = title
        // For example, "clear_data" gives an "ok" positive button and hides the negative one,
        // leaving a single button. "free_trial" shows "start", and any unlisted tag shows "yes".
        when (which) {
            "unread", "clear_data", "widget_picker", "wallpaper_not_exit", "wallpaper_exit" -> {
                v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setText(R.string.ok)
                v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).visibility = View.GONE
            }

            "free_trial" -> v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setText(R.string.start)
            "accessibility" -> v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setText(R.string.settings)
            "admin_approve" -> v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setText(R.string.approve)
            "make_password", "set_passwords" -> v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setText(R.string.set)
            else -> v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setText(R.string.yes)
        }
        // Set for every tag, including the ones where the button is hidden; the next `when` may
        // overwrite it.
        v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).setText(R.string.no)
        // For "set_passwords" both branches apply, so the buttons read "set" and "perm_open".
        when (which) {
            "no_usage_stats", "set_passwords", "wallpaper_permission", "wallpaper_permission_allow", "no_draw_overlay" -> v.findViewById<Button>(
                R.id.btnDarkDialog2ParaNegNI
            ).setText(
                R.string.perm_open
            )
        }
        v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setOnClickListener { view: View -> this.confirmOne(which, view) }
        v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).setOnClickListener { view: View -> this.dismissOne(which, view) }
        if (dialog != null) dialog!!.cancel()
        // Unlike the other constructors, this one passes an explicit theme argument to the
        // builder.
        dialog = AlertDialog.Builder(context, 5).setView(v).create()
    }

    /**
     * Takes title before msg, the reverse of the second constructor, and sets both texts along
     * with the preference colors.
     */
    constructor(context: Context, listen: ResultListener, title: String, msg: String, which: String, sp: SharedPreferences) {
        listener = listen
        val v = LayoutInflater.from(context).inflate(R.layout.darkdialog_2para_noinput, null, false)
        val txtClr = sp.getInt("DALERTTXTCLR", -0x1000000)
        val btnClr = sp.getInt("DALERTBTNCLR", -0xee671a)
        val titleClr = sp.getInt("DALERTTITLECLR", -0x8000)
        val bkClr = sp.getInt("DALERTBKCLR", -0x1)

        //Paint (Here we set all required values)
        v.setBackgroundColor(bkClr)
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaNI).setTextColor(txtClr)
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaNI).text = msg
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaTitleNI).text = title
        v.findViewById<TextView>(R.id.tvDarkDialog2ParaTitleNI).setTextColor(titleClr)
        v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setTextColor(btnClr)
        v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).setTextColor(btnClr)

        //Set click listeners
        v.findViewById<Button>(R.id.btnDarkDialog2ParaPosNI).setOnClickListener { view: View -> this.confirmThree(which, view) }
        v.findViewById<Button>(R.id.btnDarkDialog2ParaNegNI).setOnClickListener { view: View -> this.dismissThree(which, view) }
        if (dialog != null) dialog!!.cancel()
        dialog = AlertDialog.Builder(context).setView(v).create()
    }

    /**
     * Affects back-press and outside-touch cancelling; a dialog closed that way never reaches the
     * listener, because only the button handlers call onResult.
     */
    fun setCancelable(cancelable: Boolean) {
        dialog!!.setCancelable(cancelable)
    }

    fun show() {
        dialog!!.show()
    }

    /**
     * Cancels silently; the listener receives no result.
     */
    fun dismiss() {
        dialog!!.cancel()
    }

    //Button methods for second constructor
    private fun confirmOne(which: String, view: View) {
        // The dialog is already cancelled when the listener runs.
        dialog!!.cancel()
        listener.onResult(this, true, which)
    }

    private fun dismissOne(which: String, view: View) {
        dialog!!.cancel()
        listener.onResult(this, false, which)
    }

    //Button methods for first constructor
    private fun confirmTwo(which: String, view: View) {
        // Behaves the same as confirmOne; only the constructor that wires it differs.
        dialog!!.cancel()
        listener.onResult(this, true, which)
    }

    private fun dismissTwo(which: String, view: View) {
        // Same as dismissOne: it closes the dialog, then reports false.
        dialog!!.cancel()
        listener.onResult(this, false, which)
    }

    //Button methods for third constructor
    private fun confirmThree(which: String, view: View) {
        // Same as the other confirm handlers: it closes the dialog, then reports true.
        dialog!!.cancel()
        listener.onResult(this, true, which)
    }

    private fun dismissThree(which: String, view: View) {
        // Same as the other dismiss handlers: it closes the dialog, then reports false with the
        // tag.
        dialog!!.cancel()
        listener.onResult(this, false, which)
    }
}
