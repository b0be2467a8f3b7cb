package g.app.gl.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.ImageView

/** Unread badges drawn on icons. */
object BadgeDrawables {
    /** The default badge radius for an icon of this height: a sixth of it. */
    fun computeRadius(imgHeight: Int): Int = maxOf(imgHeight / 6, 1)

    /**
     * Shows the app's unread count (key: its package, or "#id$package") over the icon, styled by
     * the UNREADBADGE* prefs of the place (APPDRAWER, DOCK, HOME, FOLDER); a count of 0, a badge
     * turned off for the place or the app shows nothing.
     */
    fun showCount(icon: ImageView, key: String?, place: String) {
        val prefs = LauncherState.prefs
        val count = if (key != null && prefs.getBoolean("UNREADBADGE$place", true) && UnreadCountStore.isUnreadCountAllowed(key))
            UnreadCountStore.getUnreadCount(key) else 0
        // the home pages' radius is kept under the drag layer's name
        val radius = prefs.getInt("UNREADBADGE" + (if (place == "HOME") "DRAGLAYER" else place) + "RADIUS", 8)
        icon.foreground = if (count > 0) Badge(count, radius) else null
    }

    /**
     * A circle of the radius, in UNREADBADGEBKCLR with a stroke UNREADBADGESIZE wide in
     * UNREADBADGESTROKECLR, holding the count in UNREADBADGETEXTCLR, at the icon's corner
     * UNREADBADGECORNER (1 left top, 2 right top, 3 right bottom, 4 left bottom).
     */
    class Badge(val count: Int, private val radius: Int) : Drawable() {
        private val prefs = LauncherState.prefs
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            val corner = prefs.getInt("UNREADBADGECORNER", 2)
            val stroke = prefs.getInt("UNREADBADGESIZE", 4).toFloat()
            val r = radius.toFloat()
            val x = if (corner == 1 || corner == 4) bounds.left + r + stroke else bounds.right - r - stroke
            val y = if (corner < 3) bounds.top + r + stroke else bounds.bottom - r - stroke
            paint.style = Paint.Style.FILL
            paint.color = prefs.getInt("UNREADBADGEBKCLR", 0xFFFF0000.toInt())
            canvas.drawCircle(x, y, r, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.color = prefs.getInt("UNREADBADGESTROKECLR", 0x64000000)
            canvas.drawCircle(x, y, r, paint)
            paint.style = Paint.Style.FILL
            paint.color = prefs.getInt("UNREADBADGETEXTCLR", -1)
            paint.textSize = r
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(count.toString(), x, y - (paint.descent() + paint.ascent()) / 2, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
