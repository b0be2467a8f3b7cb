package g.app.gl.launcher;

import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public final class WidgetHost2 extends AppWidgetHost {
    public WidgetHost2(Context context, int hostId) {
        super(context, hostId);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    protected WidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new WidgetHostView(context);
    }
}
