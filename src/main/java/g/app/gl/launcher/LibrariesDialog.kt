/*
 * Shows a themed dialog listing four libraries with their descriptions; tapping a row opens a web
 * page in a separate task. The constructor does all the work: it builds parallel title and
 * subtitle arrays, fills the shared dialog layout, hides the positive button, and wires the close
 * button and list. It then creates and shows the dialog at once. Row positions map by index to the
 * links in openLink, so the arrays and that when block must keep the same order.
 */
package g.app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class LibrariesDialog(private val context: Context) {
    private var dialog: AlertDialog? = null
    
    /**
     * Renders each row from the parallel titles and subtitles arrays in the given text colour.
     */
    class LibraryAdapter(
        private val titles: Array<String>,
        private val dialog: LibrariesDialog,
        private val subtitles: Array<String>,
        private val color: Int,
        context: Context
    ) : ArrayAdapter<String>(context, R.layout.preference, titles) {
        /**
         * Scratch reference reused for the summary view and then the title view of the row being
         * bound; it carries nothing between calls.
         */
        private var textView: TextView? = null
        
        /**
         * Each position is its own view type, with as many types as rows, so a recycled
         * convertView only comes from the same row.
         */
        override fun getItemViewType(position: Int): Int = position
        
        override fun getViewTypeCount(): Int = count
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(dialog.context)
                .inflate(R.layout.preference, null, false)
            
            textView = view.findViewById(R.id.summary)
            textView!!.text = subtitles[position]
            textView!!.setTextColor(color)
            
            textView = view.findViewById(R.id.title)
            textView!!.text = titles[position]
            textView!!.setTextColor(color)
            
            return view
        }
    }

    init {
        val titles = arrayOf(
            context.getString(R.string.support_library),
            context.getString(R.string.color_picker),
            context.getString(R.string.pattern_lock_view),
            context.getString(R.string.material_icon)
        )
        
        val subtitles = arrayOf(
            context.getString(R.string.support_library_desc),
            context.getString(R.string.color_picker_desc),
            context.getString(R.string.pattern_lock_view_desc),
            context.getString(R.string.material_icon_desc)
        )
        
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog, null, false)
        
        val launcher = LauncherState.instance
        val theme = launcher.prefs.getInt("THEME", 0)
        // Text is black under theme 0 and white otherwise, matching the light or dark dialog theme
        // chosen below.
        val color = if (theme == 0) Color.BLACK else Color.WHITE
        
        val negativeButton = dialogView.findViewById<Button>(R.id.buttonNegative)
        negativeButton.setTextColor(color)
        negativeButton.setText(R.string.close)
        
        val titleView = dialogView.findViewById<TextView>(R.id.dialogTitle)
        titleView.setTextColor(color)
        titleView.setText(R.string.third_party_library)
        
        // Only the close button is used; the positive button is hidden.
        dialogView.findViewById<View>(R.id.buttonPositive).visibility = View.GONE
        
        negativeButton.setOnClickListener { dismissDialog(this, it) }
        
        val adapter = LibraryAdapter(titles, this, subtitles, color, context)
        val listView = dialogView.findViewById<ListView>(R.id.list)
        listView.setDivider(null)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener { parent, view, position, id ->
            openLink(this, parent, view, position, id)
        }
        
        dialog?.cancel()
        // The same THEME preference also picks the builder's theme argument: 0 maps to the light
        // device default, anything else to the dark one.
        val dialogTheme = if (launcher.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        dialog = AlertDialog.Builder(context, dialogTheme)
            .setView(dialogView)
            .create()
        // The dialog is shown as soon as the object is constructed, so callers need nothing beyond
        // the constructor.
        dialog!!.show()
    }
    
    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        // NO_HISTORY, NEW_DOCUMENT and MULTIPLE_TASK open the page in its own task, and the page
        // is not kept in the back stack once left.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
        }
    }
    
    companion object {
        private fun dismissDialog(dialog: LibrariesDialog, view: View) {
            // dialog is assigned in init before the dialog is shown and its buttons can be
            // clicked, so the !! holds here.
            dialog.dialog!!.cancel()
        }
        
        private fun openLink(
            dialog: LibrariesDialog,
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            // Positions follow the order of the titles array; any other position does nothing.
            when (position) {
                0 -> dialog.openUrl("https://developer.android.com/topic/libraries/support-library/")
                1 -> dialog.openUrl("https://github.com/yukuku/ambilwarna")
                2 -> dialog.openUrl("https://github.com/aritraroy/PatternLockView")
                3 -> dialog.openUrl("https://github.com/google/material-design-icons")
            }
        }
    }
}
