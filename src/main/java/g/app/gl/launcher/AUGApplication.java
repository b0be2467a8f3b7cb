/*
 * Creates one widget host and one widget manager when the process starts. It keeps them in static
 * fields that the rest of the app reads and replaces through the Companion accessors.
 */
package g.app.gl.launcher;

import android.app.Application;
import android.appwidget.AppWidgetManager;

public final class AUGApplication extends Application {
    public static LauncherWidgetHost widgetHost;
    public static AppWidgetManager widgetManager;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final LauncherWidgetHost getWidgetHost() {
            return AUGApplication.widgetHost;
        }

        public final AppWidgetManager getWidgetManager() {
            return AUGApplication.widgetManager;
        }

        public final void setWidgetHost(LauncherWidgetHost widgetHost) {
            AUGApplication.widgetHost = widgetHost;
        }

        public final void setWidgetManager(AppWidgetManager appWidgetManager) {
            AUGApplication.widgetManager = appWidgetManager;
        }
    }

    private final void startWidgetListening() {
        try {
            Companion.getWidgetHost().startListening();
        } catch (Exception ex) {
            ErrorLogger.INSTANCE.log(ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The host must be set before startWidgetListening runs, because that method reads it back
        // through the Companion and would fail on null.
        Companion.setWidgetHost(new LauncherWidgetHost(getApplicationContext(), R.id.APPWIDGET_HOST_ID));
        Companion.setWidgetManager(AppWidgetManager.getInstance(getApplicationContext()));
        startWidgetListening();
    }
}
