package g.app.gl.launcher

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The icon pack the drawer's icons come from (LauncherState.drawerConfig): the pack's appfilter
 * (res/xml, else assets) maps "ComponentInfo{package/class}" to a drawable of the pack.
 */
class IconPackLoader(private val context: Context, val packageName: String) {
    private val resources: Resources = context.packageManager.getResourcesForApplication(packageName)
    private val drawables = HashMap<String, String>()

    init {
        val id = resources.getIdentifier("appfilter", "xml", packageName)
        val parser = if (id != 0) resources.getXml(id) else XmlPullParserFactory.newInstance().newPullParser()
            .apply { setInput(resources.assets.open("appfilter.xml"), "UTF-8") }
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
            val component = parser.getAttributeValue(null, "component") ?: continue
            drawables[component] = parser.getAttributeValue(null, "drawable") ?: continue
        }
    }

    /** The pack's icon for the app, or null when the pack has none for it. */
    fun getIcon(pkg: String, cls: String): Drawable? {
        val name = drawables["ComponentInfo{$pkg/$cls}"] ?: return null
        val id = resources.getIdentifier(name, "drawable", packageName)
        return if (id == 0) null else context.packageManager.getDrawable(packageName, id, null)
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
