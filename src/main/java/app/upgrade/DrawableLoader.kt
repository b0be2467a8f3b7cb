/*
 * Wraps ContextCompat.getDrawable, either through an instance bound to one context or through the
 * companion's calls that take a context.
 */
package app.upgrade

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Loads a drawable resource, compat-style. */
class DrawableLoader(private val context: Context) {
    fun load(resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    companion object {
        // The !! turns a null drawable into a NullPointerException, so only ids that surely
        // resolve belong here.
        fun loadDefault(context: Context, resId: Int): Drawable = ContextCompat.getDrawable(context, resId)!!
        fun load(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)
        fun getDrawable(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)
    }
}
