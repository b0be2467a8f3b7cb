/*
 * Device-admin receiver whose enable and disable callbacks only defer to the platform. When the
 * user asks to remove admin rights, it returns a string resource as the warning text.
 */
package g.app.gl.launcher;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public final class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context
                .getString(R.string.simple_widget_title);
    }
}
