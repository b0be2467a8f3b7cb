/*
 * Immutable pair of a package name and a nullable numeric user id. The UserHandle is resolved
 * through LauncherState on each call and is not stored.
 */
package g.app.gl.launcher;

import android.os.UserHandle;

public final class AppKey {
    private final String packageName;
    private final Long user;

    public AppKey(String packageName, Long user) {
        this.packageName = packageName;
        this.user = user;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final Long getUser() {
        return this.user;
    }

    public final UserHandle getUserHandle() {
        return LauncherState.INSTANCE.resolveUserHandle(this.user);
    }
}
