package g.app.gl.launcher

/** Unread badges drawn on icons. */
object BadgeDrawables {
    /** The default badge radius for an icon of this height: a sixth of it. */
    fun computeRadius(imgHeight: Int): Int = maxOf(imgHeight / 6, 1)
}
