package app.upgrade

/** File names under the app's storage. */
object StorageNames {
    /** The home gestures file, appended to filesDir (and, before, to the external files dir). */
    val folderName: String = "/geshome"

    fun gestureFile(): String = folderName
}
