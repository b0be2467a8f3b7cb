package g.app.gl.launcher

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo

/** One entry of a shortcut-activity picker: the activity's component (its package may be a profile key) and, for a profile app, its LauncherActivityInfo. */
class WidgetInfo(var componentName: ComponentName? = null, var activityInfo: LauncherActivityInfo? = null)
