/*
 * Handles the platform's request to pin a shortcut on Android O and above. onCreate takes the
 * PinItemRequest from the intent extras, finishing when there is none. It then fills an ItemInfo
 * from the shortcut's badged icon, id, short label and profile-aware package key, and shows the
 * icon and label. The cancel button simply finishes. The place-automatically button asks
 * AppActions for a resolved item, accepts the request, and then either hands the item to the
 * running host or saves it. shortcutData is created at construction and replaced by the resolved
 * item.
 */
package g.app.gl.al.activity.shortcut

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.UserManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.dock.AppActions
import app.dock.ItemInfo
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper

@RequiresApi(api = Build.VERSION_CODES.O)
class PinShortcutRequestReceiver : AppCompatActivity() {

    private var shortcutData: ItemInfo? = null
    private var pinItemRequest: LauncherApps.PinItemRequest? = null

    init {
        shortcutData = ItemInfo()
    }

    /**
     * The type check returns null both when the extra is missing and when it holds another
     * Parcelable.
     */
    private fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        val request = intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        return if ((request is LauncherApps.PinItemRequest)) request
        else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This check stops the activity on runtimes where LauncherApps pin requests are not
        // available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish()
            return
        }

        val intent = intent
        pinItemRequest = getPinItemRequest(intent)

        if (pinItemRequest == null) {
            finish()
            return
        }

        setContentView(R.layout.activity_request_shortcut)

        val image = findViewById<ImageView>(R.id.apk_icon)
        val labelText = findViewById<TextView>(R.id.apk_label)

        val launcherApps = applicationContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

        val shortcutInfo = pinItemRequest!!.shortcutInfo!!
        shortcutData!!.apply {
            // The badged icon is kept both as a drawable for display and as PNG bytes produced by
            // ThemeHelper.
            icon = launcherApps.getShortcutBadgedIconDrawable(shortcutInfo, 0)
            iconBytes = ThemeHelper.drawableToPng(icon)
            itemId = shortcutInfo.id
            label = shortcutInfo.shortLabel!!.toString()
            itemType = 1
            containerType = 1
            val manager = applicationContext.getSystemService(USER_SERVICE) as UserManager
            // Only shortcuts of another profile carry a user serial number
            val serial =
                if (shortcutInfo.userHandle == android.os.Process.myUserHandle()) null
                else manager.getSerialNumberForUser(shortcutInfo.userHandle)
            appKey = LauncherState.formatPackageKey(shortcutInfo.getPackage(), serial)
            // The item key is the doublePlus prefix followed by the shortcut id.
            key = LauncherState.doublePlus + shortcutInfo.id
        }

        image.setImageDrawable(shortcutData!!.icon)
        labelText.text=shortcutData!!.label
        shortcutData!!.label=labelText.text.toString()
    }

    fun onCancelClick(view: View){
        finish()
    }

    /**
     * AppActions and the launcher preferences are initialized before resolveItem runs. resolveItem
     * returns the item to place, or null; on null a failure toast is shown and the request is
     * never accepted.
     */
    fun onPlaceAutomaticallyClick(view: View){
        AppActions.initialize(applicationContext)
        LauncherState.initPrefs(application)
        val position = AppActions.resolveItem(shortcutData!!)
        shortcutData = position
        if(position == null){
            Toast.makeText(applicationContext, R.string.failed_insert_shortcut, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // When accept succeeds, the item goes to the live host, and the safe call does nothing
        // when no host is set; otherwise the item is stored through AppActions.saveItem.
        if(pinItemRequest!!.accept()){
            LauncherState.host?.placeShortcut(shortcutData!!)
        }else{
            AppActions.saveItem(shortcutData!!)
        }

        finish()
    }

}
