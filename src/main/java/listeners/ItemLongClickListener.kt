/*
 * Forwards AdapterView long clicks to the callback with the pressed AppDetail and the fixed action
 * "hide". The callback's return value tells the AdapterView whether the long click was consumed.
 */
package listeners

import android.view.View
import android.widget.AdapterView
import g.app.gl.launcher.AppDetail

class ItemLongClickListener(
        private val listener: LongClickCallback
): AdapterView.OnItemLongClickListener {

    private var action = "hide"

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        return listener.onAppLongClick(adapterView.adapter.getItem(position) as AppDetail, view, action)
    }

    interface LongClickCallback {
        fun onAppLongClick(detail: AppDetail, view: View, action: String): Boolean
    }

}
