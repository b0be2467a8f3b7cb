package g.app.gl.launcher

/** The icon pack the drawer's icons come from (LauncherState.drawerConfig). */
class IconPackLoader
