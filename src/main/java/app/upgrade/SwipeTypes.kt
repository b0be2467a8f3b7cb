package app.upgrade

/** The type column values of table swipe. */
object SwipeTypes {
    val longclick = "longclick"
    val swipeup = "swipeup"
    val swipeleft = "swipeleft"
    val swiperight = "swiperight"
}
