/*
 * Widget host view that swaps the platform's default error view for the inflated configure layout.
 * Widget updates pass straight through to the platform.
 */
package g.app.gl.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public final class WidgetHostView extends AppWidgetHostView {
    private final Context context;

    public WidgetHostView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View getErrorView() {
        // The layout is inflated with no parent, so the view is returned detached.
        View inflate = inflate(context, R.layout.ui_widget_configure_host, null);
        return inflate;
    }

    @Override
    public void updateAppWidget(RemoteViews views) {
        super.updateAppWidget(views);
    }
}
