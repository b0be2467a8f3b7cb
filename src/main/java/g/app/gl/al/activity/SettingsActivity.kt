package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.upgrade.AppDatabase
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.LibrariesDialog
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper

/** The list of the app's settings screens; a tap opens the screen. */
class SettingsActivity : AppCompatActivity() {
    // Each GLsettings screen by its "which"
    private val screens = listOf(
        R.string.home_gest_drawer_title to "home_drawer",
        R.string.gestures_home to "home_gest",
        R.string.dockapps to "dock",
        R.string.appspref to "app_drawer",
        R.string.folders to "folder",
        R.string.look_feel_theme_options to "look_feel",
        R.string.swipe_gest to "swipe"
    )
    // The screens of their own
    private val activities = listOf(R.string.hidden_apps to Hidden::class.java, R.string.app_locker to LockActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        LauncherState.initPrefs(this)
        AppDatabase.init(this)
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        val titles = screens.map { getString(it.first) } + getString(R.string.third_party_library) +
            getString(R.string.backup_title) + activities.map { getString(it.first) }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            if (position < screens.size) {
                startActivity(Intent(this, GLsettings::class.java).putExtra("which", screens[position].second))
            } else if (position == screens.size) {
                LibrariesDialog(this)
            } else if (position == screens.size + 1) {
                startActivity(Intent(this, BackUpRestore::class.java))
            } else {
                startActivity(Intent(this, activities[position - screens.size - 2].second))
            }
        }
        setContentView(list)
        ThemeHelper.setupActionBar(this)
    }
}
