package g.app.gl.al.activity

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dock.AppActions
import app.upgrade.AppDatabase
import g.app.gl.launcher.AUGApplication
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
    // The widget being added: an id of the home's widget host, until it is saved or freed
    private var widgetId = 0
    private val pickWidget = 1
    private val bindWidget = 2
    private val configureWidget = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        LauncherState.initPrefs(this)
        AppDatabase.init(this)
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)
        val titles = screens.map { getString(it.first) } + getString(R.string.third_party_library) +
            getString(R.string.backup_title) + activities.map { getString(it.first) } + getString(R.string.add_widget)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            if (position < screens.size) {
                startActivity(Intent(this, GLsettings::class.java).putExtra("which", screens[position].second))
            } else if (position == screens.size) {
                LibrariesDialog(this)
            } else if (position == screens.size + 1) {
                startActivity(Intent(this, BackUpRestore::class.java))
            } else if (position == titles.size - 1) {
                widgetId = AUGApplication.widgetHost.allocateAppWidgetId()
                startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_PICK)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId), pickWidget)
            } else {
                startActivity(Intent(this, activities[position - screens.size - 2].second))
            }
        }
        setContentView(list)
        ThemeHelper.setupActionBar(this)
    }

    /**
     * The widget picker, then Android's bind screen where the launcher may not bind the picked
     * provider itself, then the widget's configure screen where it names one; a cancelled step
     * frees the id. The widget is saved on the main home page, which shows it.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            AUGApplication.widgetHost.deleteAppWidgetId(widgetId)
            return
        }
        val manager = AUGApplication.widgetManager
        val provider = data?.component
        // a picker that binds the widget itself leaves nothing to bind
        if (requestCode == pickWidget && manager.getAppWidgetInfo(widgetId) == null && provider != null &&
            !manager.bindAppWidgetIdIfAllowed(widgetId, provider)
        ) {
            startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider), bindWidget)
            return
        }
        val info = manager.getAppWidgetInfo(widgetId) ?: return AUGApplication.widgetHost.deleteAppWidgetId(widgetId)
        if (requestCode != configureWidget && info.configure != null) {
            AUGApplication.widgetHost.startAppWidgetConfigureActivityForResult(this, widgetId, 0, configureWidget, null)
        } else if (!AppActions.addWidget(widgetId, info)) {
            AUGApplication.widgetHost.deleteAppWidgetId(widgetId)
            Toast.makeText(this, R.string.widget_no_room, Toast.LENGTH_SHORT).show()
        }
    }
}
