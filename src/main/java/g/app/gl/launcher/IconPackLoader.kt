package g.app.gl.launcher

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.util.Calendar

/**
 * The icon pack the drawer's icons come from (LauncherState.drawerConfig): the pack's appfilter
 * (res/xml, else assets) maps "ComponentInfo{package/class}" to a drawable of the pack, and a
 * calendar app to the prefix of its drawables for each day of the month.
 */
class IconPackLoader(private val context: Context, val packageName: String) {
    private val resources: Resources = context.packageManager.getResourcesForApplication(packageName)
    private val drawables = HashMap<String, String>()
    private val calendars = HashMap<String, String>()

    init {
        val id = resources.getIdentifier("appfilter", "xml", packageName)
        val parser = if (id != 0) resources.getXml(id) else XmlPullParserFactory.newInstance().newPullParser()
            .apply { setInput(resources.assets.open("appfilter.xml"), "UTF-8") }
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val component = parser.getAttributeValue(null, "component") ?: continue
            when (parser.name) {
                "item" -> drawables[component] = parser.getAttributeValue(null, "drawable") ?: continue
                "calendar" -> calendars[component] = parser.getAttributeValue(null, "prefix") ?: continue
            }
        }
    }

    /**
     * The pack's icon for the app, or null when the pack has none for it: with dynamic icons on
     * (SHOULDSHOWDYNAMICICON) a calendar app's is today's, at the density that the icon quality
     * (ICONPACKICONFACTOR) names: High the highest the pack has, Normal the screen's, Low half of it.
     */
    fun getIcon(pkg: String, cls: String): Drawable? {
        val component = "ComponentInfo{$pkg/$cls}"
        val prefs = LauncherState.prefs
        val calendar = calendars[component]?.takeIf { prefs.getBoolean("SHOULDSHOWDYNAMICICON", false) }
        val name = calendar?.plus(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) ?: drawables[component] ?: return null
        val id = resources.getIdentifier(name, "drawable", packageName)
        if (id == 0) return null
        val density = when (prefs.getInt("ICONPACKICONFACTOR", 1)) {
            0 -> DisplayMetrics.DENSITY_XXXHIGH
            2 -> resources.displayMetrics.densityDpi / 2
            else -> return context.packageManager.getDrawable(packageName, id, null)
        }
        return resources.getDrawableForDensity(id, density, null)
    }

    companion object {
        /**
         * The pack chosen in IconPack (ICONPACK, ICONPACKPACKAGE), or null for the apps' own icons
         * and for a pack that is gone or can't be read.
         */
        fun load(context: Context): IconPackLoader? {
            val prefs = LauncherState.prefs
            if (!prefs.getBoolean("ICONPACK", false)) return null
            val pack = prefs.getString("ICONPACKPACKAGE", null) ?: return null
            LauncherState.drawerConfig?.let { if (it.packageName == pack) return it }
            return try {
                IconPackLoader(context, pack)
            } catch (e: Exception) {
                ErrorLogger.log(e)
                null
            }
        }
    }
}
