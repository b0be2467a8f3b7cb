package g.app.gl.launcher

/**
 * Cell, icon and text sizes for a grid, in px. Each result is [cell size, icon limit, text limit,
 * icon size (the wanted one, within its limit), title height, title width]; for gestures it is
 * [cell size, text limit, icon limit, icon size, title height].
 */
object GridCalculator {
    private fun fit(cellWidth: Int, cellHeight: Int, img: Int): IntArray {
        val imgMax = minOf(cellWidth, cellHeight) * 3 / 4
        val icon = img.coerceIn(1, maxOf(imgMax, 1))
        val titleHeight = maxOf(cellHeight - icon, 0)
        return intArrayOf(cellHeight, imgMax, maxOf(titleHeight / 2, 1), icon, titleHeight, cellWidth)
    }

    fun computeHomeSizes(height: Int, width: Int, rows: Int, cols: Int, img: Int): IntArray =
        fit(width / cols, height / rows, img)

    /** The drawer's grid. */
    fun computePageSizes(height: Int, width: Int, rows: Int, cols: Int, img: Int): IntArray =
        fit(width / cols, height / rows, img)

    fun computeFolderSizes(width: Int, cols: Int, img: Int): IntArray = fit(width / cols, width / cols, img)

    fun computeDockSizes(width: Int, items: Int, height: Int, img: Int): IntArray = fit(width / items, height, img)

    fun computeGestureSizes(width: Int, img: Int): IntArray {
        val row = fit(width, width / 5, img)
        return intArrayOf(row[0], row[2], row[1], row[3], row[4])
    }
}
