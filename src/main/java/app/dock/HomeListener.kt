package app.dock

import android.view.View

/** What a home page or the dock hands to the home screen. */
interface HomeListener {
    /** A tap on an item: open the app, shortcut or folder. */
    fun onItemClick(info: ItemInfo)

    /** A long press on an item (a hidden app's widget placeholder when fromWidget). */
    fun onItemLongClick(view: View, fromWidget: Boolean)

    /** A tap on a widget whose provider is gone. */
    fun onEmptyWidgetClick(info: ItemInfo)
}
