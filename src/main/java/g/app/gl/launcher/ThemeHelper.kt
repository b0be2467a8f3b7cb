/*
 * Maps the "THEME" preference to styles, colors and drawables, and converts images between Bitmap,
 * Drawable and PNG bytes. Themes 0 and 1 get their own values, and any other number falls to a
 * shared third case. Some getters group 0 with 1, or 1 with the rest. Each getter reads the
 * preference when called, so a change shows up on the next call, while applyDialogPrefs copies
 * theme colors into separate keys. The image helpers return null for null or undecodable input.
 */
package g.app.gl.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream

object ThemeHelper {

    // Looked up on every access instead of being cached when the object is created
    private val prefs: SharedPreferences
        get() = LauncherState.prefs

    fun getCurrentTextColor(): Int {
        val theme = prefs.getInt("THEME", 0)
        return getTextColorFor(theme)
    }

    fun getThemeStyle(): Int {
        val theme = prefs.getInt("THEME", 0)
        return when (theme) {
            0 -> R.style.Whit_ArtActivity
            1 -> R.style.Drk_ArtActivity
            else -> R.style.Tas_ArtActivity
        }
    }

    /**
     * Returns a new two-element array, background first and text second; applyDialogPrefs writes
     * these same pairs.
     */
    fun getThemeColorPair(theme: Int): IntArray {
        return when (theme) {
            0 -> intArrayOf(0xFFF9F9F9.toInt(), 0xFF000000.toInt())
            1 -> intArrayOf(0xFF363636.toInt(), 0xFFFFFFFF.toInt())
            else -> intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt())
        }
    }

    fun getCurrentDrawable(): Int {
        val theme = prefs.getInt("THEME", 0)
        return getDrawableForTheme(theme)
    }

    fun getDrawableForTheme(theme: Int): Int {
        return if (theme == 0) R.drawable.widget_incard else R.drawable.widget_indcard
    }

    fun getCurrentColorPair(): IntArray {
        val theme = prefs.getInt("THEME", 0)
        return getThemeColorPair(theme)
    }

    /**
     * The default is read when the call is made. Title, text, button and icon colors all take the
     * text color. apply() updates the in-memory values at once and writes to disk in the
     * background.
     */
    fun applyDialogPrefs(theme: Int = prefs.getInt("THEME", 0)) {
        val themeInt = theme
        val backgroundColor: Int
        val textColor: Int
        when (themeInt) {
            0 -> { backgroundColor = 0xFFF9F9F9.toInt(); textColor = 0xFF000000.toInt() }
            1 -> { backgroundColor = 0xFF363636.toInt(); textColor = 0xFFFFFFFF.toInt() }
            else -> { backgroundColor = 0xFF000000.toInt(); textColor = 0xFFFFFFFF.toInt() }
        }

        val editor = prefs.edit()
        editor.putInt("DALERTBKCLR", backgroundColor)
        editor.putInt("DALERTTITLECLR", textColor)
        editor.putInt("DALERTTXTCLR", textColor)
        editor.putInt("DALERTBTNCLR", textColor)
        editor.putInt("DALERTICCLR", textColor)
        editor.putInt("DALERTTHEME", if (themeInt == 0) 5 else 4)
        editor.apply()
    }

    fun setupActionBar(activity: AppCompatActivity) {
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            val inflater = activity.getLayoutInflater()
            // Inflating with a null root drops the root view's own layout_ attributes.
            val customView = inflater.inflate(R.layout.custom_action_bar, null as android.view.ViewGroup?)
            val titleText = customView.findViewById<TextView>(R.id.action_bar_title)
            // The title is copied once, so later changes to the activity's title don't reach this
            // bar.
            titleText.setText(activity.getTitle())
            customView.findViewById<View>(R.id.action_bar_icon).setVisibility(getIconVisibility())
            // Turns off the standard title, home and up views so only the custom view shows.
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setBackgroundDrawable(ColorDrawable(getHighlightColor()))
            actionBar.setCustomView(customView)
        }
    }

    /**
     * The icon shows only for themes other than 0 and 1.
     */
    fun getIconVisibility(): Int {
        val theme = prefs.getInt("THEME", 0)
        return when (theme) {
            0, 1 -> View.GONE
            else -> View.VISIBLE
        }
    }

    fun getHighlightColor(): Int {
        val theme = prefs.getInt("THEME", 0)
        return when (theme) {
            0, 1 -> 0xFFFF8000.toInt()
            else -> 0xFF000000.toInt()
        }
    }

    fun getBackgroundColor(): Int {
        return when (prefs.getInt("THEME", 0)) {
            0 -> 0xFFF9F9F9.toInt()
            1 -> 0xFF363636.toInt()
            else -> 0xFF000000.toInt()
        }
    }

    fun getSecondaryColor(): Int {
        return when (prefs.getInt("THEME", 0)) {
            0 -> 0xFF363636.toInt()
            else -> 0xFFFFFF00.toInt()
        }
    }

    fun getThemeIcon(): Int {
        return if (prefs.getInt("THEME", 0) == 0) R.drawable.widget_hwbasecrdred_cell_selector
        else R.drawable.widget_hwbasecrdcell_selector
    }

    fun getTextColorFor(theme: Int): Int {
        return if (theme == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }

    fun bitmapToPng(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    fun decodeBitmap(bytes: ByteArray?): Bitmap? {
        // decodeByteArray returns null for data it can't decode, and the catch turns any thrown
        // exception into null as well.
        return try {
            if (bytes == null) null
            else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    fun bitmapToDrawable(context: Context, bitmap: Bitmap): Drawable {
        return BitmapDrawable(context.getResources(), bitmap)
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Drawables without an intrinsic size, such as a ColorDrawable that reports -1, become 1x1
        // bitmaps.
        var width = drawable.getIntrinsicWidth()
        var height = drawable.getIntrinsicHeight()
        if (width <= 0) width = 1
        if (height <= 0) height = 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // This changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    fun drawableToPng(drawable: Drawable?): ByteArray? {
        // A null drawable gives null; otherwise the drawable is drawn at its intrinsic size and
        // encoded as PNG.
        return if (drawable == null) null else bitmapToPng(drawableToBitmap(drawable))
    }

    fun bytesToDrawable(context: Context, bytes: ByteArray?): Drawable? {
        return try {
            val bitmap = decodeBitmap(bytes)
            if (bitmap == null) null else bitmapToDrawable(context, bitmap)
        } catch (e: Exception) {
            null
        }
    }

    fun decodeDrawable(bytes: ByteArray?): Drawable? {
        // Uses the repository's context for resources, so callers need no context of their own.
        return bytesToDrawable(LauncherState.repository.context, bytes)
    }
}
