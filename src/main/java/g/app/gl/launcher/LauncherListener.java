/*
 * Callback contract that LauncherState exposes as its host, through which outside code pushes
 * package events, badge updates, icons and lifecycle calls. In this code a null host means no home
 * screen is running. Package removal is then done by the receiver itself, and notification counts
 * are dropped.
 */
package g.app.gl.launcher;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import app.dock.ItemInfo;

public interface LauncherListener {

    void refreshApps();

    void saveState();

    void onPackagesAvailabilityChanged(String[] packageNames, UserHandle user, boolean replacing, String action);

    void onPackageEvent(String packageName, UserHandle user, String action);

    void setEnabled(boolean enable);

    void clearIcons();

    void clearHistory();

    void setIconBytes(int iconType, byte[] iconBytes, String packageName, boolean onPackageChange);

    void updateBadges(String[] packageNames);

    void addShortcut(String activityName, String packageName, Drawable icon, String label, boolean enable);

    void placeShortcut(ItemInfo itemInfo);

    void setLocked(boolean lock);

    void reloadLayout();

    void setVisible(boolean value);

    void setSearchEnabled(boolean enable);

    void refreshWidgets();

    void onBackPressed();

    void onPause();

    void onResume();

    void onDestroy();

    void onStart();

    void handleIntent(Intent intent);

}
