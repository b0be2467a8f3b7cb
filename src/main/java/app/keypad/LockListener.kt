package app.keypad

/** What a lock view (LockPanelView, PinKeypadView) reports to the screen that holds it. */
interface LockListener {
    /** The right pattern, PIN or fingerprint was given. */
    fun onUnlocked()

    /** "Forgot" was tapped. */
    fun onForgot()
}
