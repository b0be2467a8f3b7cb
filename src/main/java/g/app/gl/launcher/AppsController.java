/*
 * Cleans up what the launcher stored about an app once it is fully uninstalled: gestures, hide and
 * lockedapps rows, swipe actions and drag_drop_table rows. It also clears the AppCache entry,
 * folder memberships and, if the app was the chosen icon pack, the icon-pack preferences. The
 * broadcast path runs only while no host is registered. It opens the databases on a background
 * task, removes the data and then calls AppDatabase.clear(). removePackage reuses the same removal
 * path with a built intent. Empty folders are removed recursively, and gesture rewriting runs on
 * separate threads serialized by the class lock.
 */
package g.app.gl.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import cache.AppCache;
import app.upgrade.AppDatabase;

public final class AppsController extends BroadcastReceiver {
    /**
     * Set by onReceive or removePackage before any clean-up runs; the own-package check and the
     * gesture file path both read it.
     */
    private Context context;

    private void initializeState() {
        AppDatabase.INSTANCE.init(context);
        LauncherState.INSTANCE.setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private void clearDatabase() {
        AppDatabase.INSTANCE.clear();
    }

    private void onPackageFullyRemoved(Intent intent) {
        Uri data = intent.getData();
        String schemeSpecificPart = data.getSchemeSpecificPart();
        // The launcher's own package is never cleaned up, and a missing package name or any other
        // action is ignored.
        if (schemeSpecificPart != null && !schemeSpecificPart.equals(context.getPackageName()) && "android.intent.action.PACKAGE_FULLY_REMOVED".equals(intent.getAction())) {
            LauncherState instance = LauncherState.INSTANCE;
            // If the removed app was the selected icon pack, the pack flag is turned off and the
            // package falls back to the launcher's own, labelled Default.
            if (schemeSpecificPart.equals(instance.getPrefs().getString("ICONPACKPACKAGE", instance.getAppPackage()))) {
                instance.getPrefs().edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", instance.getAppPackage()).putString("ICONPACKPACKAGELABEL", "Default").apply();
            }
            UnreadCountStore.INSTANCE.clearUnread(schemeSpecificPart);
            // Removal failures are only logged, so the unread-count clearing above still stands.
            try {
                removePackageData(schemeSpecificPart);
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log(e);
            }
        }
    }

    // The same clean-up for a package that the home screen learns is gone while it runs.
    public static void removePackage(Context context, String packageName) {
        // initializeState is not called here, so AppDatabase and the preferences must already be
        // set up by the caller.
        AppsController controller = new AppsController();
        controller.context = context;
        controller.onPackageFullyRemoved(new Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.fromParts("package", packageName, null)));
    }

    private void removePackageData(String packageName) {
        removeGestures(packageName);
        AppDatabase instance = AppDatabase.INSTANCE;
        (instance.getHideDatabase()).execSQL("DELETE FROM hide WHERE name='" + packageName + "'");
        (instance.getLockedAppsDatabase()).execSQL("DELETE FROM lockedapps WHERE name='" + packageName + "'");
        removeSwipeEntries(packageName);
        Cursor rawQuery = (instance.getDragDropDatabase()).rawQuery("SELECT id FROM drag_drop_table WHERE pname='" + packageName + "'", null);
        ArrayList arrayList = new ArrayList();
        while (rawQuery.moveToNext()) {
            arrayList.add(rawQuery.getInt(0));
        }
        rawQuery.close();
        AppCache.INSTANCE.remove(packageName);
        AppDatabase instance2 = AppDatabase.INSTANCE;
        (instance2.getDragDropDatabase()).execSQL("DELETE FROM drag_drop_table WHERE pname='" + packageName + "'");
        // Column 0 of each folderapps row is the id of the folder holding the package. The ids are
        // read before the rows are deleted, then each folder is checked for emptiness.
        Cursor rawQuery2 = (instance2.getFolderDatabase()).rawQuery("SELECT * FROM folderapps WHERE pname='" + packageName + "'", null);
        ArrayList arrayList2 = new ArrayList();
        while (rawQuery2.moveToNext()) {
            arrayList2.add(rawQuery2.getString(0));
        }
        rawQuery2.close();
        (AppDatabase.INSTANCE.getFolderDatabase()).execSQL("DELETE FROM folderapps WHERE pname='" + packageName + "'");
        Iterator it = arrayList2.iterator();
        while (it.hasNext()) {
            removeFolderEntry((String) it.next());
        }
    }

    private void removeSwipeEntries(String packageName) {
        AppDatabase instance = AppDatabase.INSTANCE;
        Cursor rawQuery = (instance.getSwipeDatabase()).rawQuery("SELECT * FROM swipe WHERE pname='" + packageName + "'", null);
        // When no swipe row mentions the name, there is nothing to reset, so the method returns
        // without deleting.
        if (rawQuery.getCount() <= 0) {
            rawQuery.close();
            return;
        }
        (instance.getSwipeDatabase()).execSQL("DELETE FROM swipe WHERE pname='" + packageName + "'");
        while (rawQuery.moveToNext()) {
            // Column 0 of each matching swipe row names the preference key whose action is reset.
            String string = rawQuery.getString(0);
            Objects.requireNonNull(string);
            resetSwipeAction(string);
        }
        rawQuery.close();
    }

    private void resetSwipeAction(String type) {
        // Both the key and its companion key ending in cna are set to None; for example, key k
        // resets k and kcna.
        LauncherState.INSTANCE.getPrefs().edit().putString(type, "None").putString(type + "cna", "None").apply();
    }

    // Removes a folder once it no longer holds any apps, then cleans up the folders that held it recursively.
    private boolean removeFolderEntry(String folderId) {
        boolean removed = false;
        try {
            AppDatabase instance = AppDatabase.INSTANCE;
            Cursor rawQuery = (instance.getFolderDatabase()).rawQuery("SELECT * FROM folderapps WHERE id=" + folderId, null);
            // No folderapps rows with this id means the folder holds no apps; a folder that still
            // has apps is kept and false is returned.
            if (rawQuery.getCount() < 1) {
                removeGestures(folderId);
                rawQuery.close();
                // Rows whose pname is this folder belong to folders containing it. Their ids are
                // collected before deletion so each can be rechecked afterwards.
                rawQuery = (instance.getFolderDatabase()).rawQuery("SELECT * FROM folderapps WHERE pname='" + folderId + "'", null);
                ArrayList arrayList = new ArrayList();
                while (rawQuery.moveToNext()) {
                    arrayList.add(rawQuery.getString(0));
                }
                rawQuery.close();
                AppDatabase instance2 = AppDatabase.INSTANCE;
                (instance2.getFolderDatabase()).execSQL("DELETE FROM folderapps WHERE pname='" + folderId + "'");
                (AppDatabase.INSTANCE.getFolderDatabase()).execSQL("DELETE FROM folder WHERE id=" + folderId);
                UnreadCountStore.INSTANCE.dismissBadge(folderId);
                removeSwipeEntries(folderId);
                AppDatabase instance3 = AppDatabase.INSTANCE;
                (instance3.getDragDropDatabase()).execSQL("DELETE FROM drag_drop_table WHERE pname='" + folderId + "'");
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    removeFolderEntry((String) it.next());
                }
                removed = true;
            } else {
                rawQuery.close();
            }
        } catch (Exception e) {
            // Any failure is logged and false is returned, even if some deletes have already run.
            ErrorLogger.INSTANCE.log(e);
        }
        return removed;
    }

    private void removeGestures(String packageName) {
        AppsController appsController = this;
        // The caller returns before the gesture file is touched. Because the method is static and
        // synchronized, concurrent threads load and save the file one at a time.
        new Thread(() -> removeGesturesFor(packageName, appsController)).start();
    }

    private static final synchronized void removeGesturesFor(String packageName, AppsController appsController) {
        try {
            // A name matches when it holds the package in one of three forms: between [!na] and
            // [!cln], between a path separator and [!cln], or as the ending after [!cln].
            String firstPart = "[!na]" + packageName + "[!cln]";
            String pathPart = File.separatorChar + packageName + "[!cln]";
            StringBuilder sb = new StringBuilder();
            // The library is the file geshome in the app's files directory; if it fails to load,
            // nothing is changed or saved.
            GestureLibrary fromFile = GestureLibraries.fromFile(sb.append(appsController.context.getFilesDir().toString()).append("/geshome").toString());
            if (fromFile.load()) {
                // The loop walks a copy of the entry names, because entries are removed and added
                // while it runs.
                Iterator it = new ArrayList(fromFile.getGestureEntries()).iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    if (name.contains(packageName) && (name.contains(firstPart) || name.contains(pathPart) || name.endsWith("[!cln]" + packageName))) {
                        // Entries containing /OnApp?!/ or /OnShortcut?! are dropped outright; any
                        // other match keeps its gestures under a shorter name.
                        if (name.contains("/OnApp?!/") || name.contains("/OnShortcut?!")) {
                            fromFile.removeEntry(name);
                        } else {
                            // Keep the gesture, but store it under the part of the name before " / ".
                            ArrayList<Gesture> gestures = fromFile.getGestures(name);
                            Iterator it2 = gestures.iterator();
                            while (it2.hasNext()) {
                                fromFile.removeEntry(name);
                                // For example, the name "X / Y" becomes "X". A matching name
                                // without " / " throws here, and the outer catch then skips the
                                // remaining entries and the save.
                                String substring = name.substring(0, name.indexOf(" / "));
                                fromFile.addGesture(substring, (Gesture) it2.next());
                            }
                        }
                    }
                }
                // Saved once, after every entry has been processed.
                fromFile.save();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (context == null) {
            return;
        }
        try {
            if (!"android.intent.action.PACKAGE_FULLY_REMOVED".equals(intent.getAction())) {
                return;
            }
            // With a host registered, the receiver does nothing and leaves the clean-up to the
            // home screen through removePackage.
            if (LauncherState.INSTANCE.getHost() == null) {
                this.context = context;
                // goAsync keeps the broadcast alive after onReceive returns, until finish is
                // called from the background task.
                final PendingResult pendingResult = goAsync();
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... strArr) {
                        // The order matters: state must be initialized before removal reads prefs
                        // and tables, and finish comes last so the process stays alive until the
                        // clean-up ends.
                        initializeState();
                        onPackageFullyRemoved(intent);
                        clearDatabase();
                        pendingResult.finish();
                        return "Completed";
                    }
                }.execute(new String[0]);
            }
        } catch (Exception e) {
        }
    }
}
