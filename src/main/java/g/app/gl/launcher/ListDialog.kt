package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * A list chooser. A click on an item closes the dialog and reports its index with the tag; with
 * showChecked the item at checkedIndex is marked. The multi-choice form (the constructor with an
 * OnItemsChosenListener) reports the checked positions on OK, with which = "backup" or "restore".
 */
class ListDialog(
    private val context: Context,
    private val listener: ChoiceListener?,
    private val title: String?,
    private val showChecked: Boolean,
    private val checkedIndex: Int,
    private val items: Array<String>,
    private val icons: IntArray?,
    private val tag: String,
    private val header: Bitmap? = null
) {
    private var dialog: AlertDialog? = null
    private var iconDrawables: List<Drawable?>? = null
    private var chosenListener: OnItemsChosenListener? = null

    /** Apps listed by their label and icon, the one at selectedIndex marked. */
    constructor(context: Context, listener: ChoiceListener, apps: ArrayList<AppDetail>, selectedIndex: Int, tag: String) :
        this(context, listener, null, true, selectedIndex, Array(apps.size) { apps[it].label ?: "" }, null, tag) {
        iconDrawables = apps.map { it.icon }
    }

    constructor(context: Context, labels: Array<String>, backup: Boolean, listener: OnItemsChosenListener) :
        this(context, null, null, false, -1, labels, null, if (backup) "backup" else "restore") {
        chosenListener = listener
    }

    interface ChoiceListener {
        fun onItemSelected(dialog: ListDialog, index: Int, tag: String)
        fun onCancel(dialog: ListDialog)
    }

    interface OnItemsChosenListener {
        fun onItemsChosen(dialog: ListDialog, positions: List<Int>, which: String)
    }

    fun show() {
        val theme = if (LauncherState.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        val builder = AlertDialog.Builder(context, theme).setTitle(title)
        if (header != null) builder.setIcon(BitmapDrawable(context.resources, header))
        builder.setOnCancelListener { listener?.onCancel(this) }

        val multi = chosenListener
        if (multi != null) {
            val checked = BooleanArray(items.size)
            builder.setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                multi.onItemsChosen(this, checked.indices.filter { checked[it] }, tag)
            }
            builder.setNegativeButton(android.R.string.cancel, null)
        } else {
            val layout = if (showChecked) android.R.layout.select_dialog_singlechoice else android.R.layout.select_dialog_item
            val adapter = IconAdapter(layout)
            val onClick = DialogInterface.OnClickListener { _, which ->
                dismiss()
                listener?.onItemSelected(this, which, tag)
            }
            if (showChecked) builder.setSingleChoiceItems(adapter, checkedIndex, onClick) else builder.setAdapter(adapter, onClick)
        }
        dialog = builder.create()
        dialog!!.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private inner class IconAdapter(layout: Int) : ArrayAdapter<String>(context, layout, android.R.id.text1, items) {
        private val size = (36 * context.resources.displayMetrics.density).toInt()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent) as TextView
            val icon = iconDrawables?.getOrNull(position)
                ?: icons?.getOrNull(position)?.let { context.getDrawable(it) }
            icon?.setBounds(0, 0, size, size)
            view.setCompoundDrawablesRelative(icon, null, null, null)
            view.compoundDrawablePadding = size / 3
            return view
        }
    }
}
