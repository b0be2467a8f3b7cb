/*
 * Forwards AdapterView item clicks, with the clicked AppDetail and a source string, to a callback.
 * The callback is either LauncherState.picker, read once at construction, together with the given
 * source, or an explicit callback whose source keeps its default.
 */
package listeners

import android.view.View
import android.widget.AdapterView
import g.app.gl.launcher.AppDetail
import g.app.gl.launcher.LauncherState

class ItemClickListener : AdapterView.OnItemClickListener {

    private var source = ""
    private var listener: ClickCallback?

    constructor(from: String) {
        listener = LauncherState.picker
        source = from
    }

    constructor(callback: ClickCallback) {
        listener = callback
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        listener!!.onAppClick(adapterView.adapter.getItem(position) as AppDetail, view, source)
    }

    interface ClickCallback {
        fun onAppClick(detail: AppDetail, view: View, source: String)
    }

}
