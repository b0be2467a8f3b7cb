package g.app.gl.launcher;

import kotlin.jvm.internal.Intrinsics;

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

import cache.AppCache;
import app.upgrade.AppDatabase;

public final class AppsController extends BroadcastReceiver {
    private Context context;

    private void initializeState() {
        AppDatabase.INSTANCE.init(context);
        LauncherState.INSTANCE.setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private void clearDatabase() {
        AppDatabase.INSTANCE.clear();
    }

    public static void handleRemovedPackage(AppsController appsController, Intent intent) {
        appsController.onPackageFullyRemoved(intent);
    }

    public static void initializeFor(AppsController appsController) {
        appsController.initializeState();
    }

    public static void clearDatabaseFor(AppsController appsController) {
        appsController.clearDatabase();
    }

    private void onPackageFullyRemoved(Intent intent) {
        Uri data = intent.getData();
        Intrinsics.checkNotNull(data);
        String schemeSpecificPart = data.getSchemeSpecificPart();
        if (schemeSpecificPart != null && !Intrinsics.areEqual(schemeSpecificPart, context.getPackageName()) && Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_FULLY_REMOVED")) {
            LauncherState instance = LauncherState.INSTANCE;
            if (Intrinsics.areEqual(schemeSpecificPart, instance.getPrefs().getString("ICONPACKPACKAGE", instance.getAppPackage()))) {
                instance.getPrefs().edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", instance.getAppPackage()).putString("ICONPACKPACKAGELABEL", "Default").apply();
            }
            UnreadCountStore.INSTANCE.clearUnread(schemeSpecificPart);
            try {
                removePackageData(schemeSpecificPart);
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log(e);
            }
        }
    }

    // The same clean-up for a package that the home screen learns is gone while it runs.
    public static void removePackage(Context context, String packageName) {
        AppsController controller = new AppsController();
        controller.context = context;
        controller.onPackageFullyRemoved(new Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.fromParts("package", packageName, null)));
    }

    private void removePackageData(String str) {
        removeGestures(str);
        AppDatabase instance = AppDatabase.INSTANCE;
        (instance.getHideDatabase()).execSQL("DELETE FROM hide WHERE name='" + str + "'");
        (instance.getLockedAppsDatabase()).execSQL("DELETE FROM lockedapps WHERE name='" + str + "'");
        removeSwipeEntries(str);
        Cursor rawQuery = (instance.getDragDropDatabase()).rawQuery("SELECT id FROM drag_drop_table WHERE pname='" + str + "'", null);
        ArrayList arrayList = new ArrayList();
        while (rawQuery.moveToNext()) {
            arrayList.add(rawQuery.getInt(0));
        }
        rawQuery.close();
        AppCache.INSTANCE.remove(str);
        AppDatabase instance2 = AppDatabase.INSTANCE;
        (instance2.getDragDropDatabase()).execSQL("DELETE FROM drag_drop_table WHERE pname='" + str + "'");
        Cursor rawQuery2 = (instance2.getFolderDatabase()).rawQuery("SELECT * FROM folderapps WHERE pname='" + str + "'", null);
        ArrayList arrayList2 = new ArrayList();
        while (rawQuery2.moveToNext()) {
            arrayList2.add(rawQuery2.getString(0));
        }
        rawQuery2.close();
        (AppDatabase.INSTANCE.getFolderDatabase()).execSQL("DELETE FROM folderapps WHERE pname='" + str + "'");
        Iterator it = arrayList2.iterator();
        while (it.hasNext()) {
            removeFolderEntry((String) it.next());
        }
    }

    private void removeSwipeEntries(String str) {
        AppDatabase instance = AppDatabase.INSTANCE;
        Cursor rawQuery = (instance.getSwipeDatabase()).rawQuery("SELECT * FROM swipe WHERE pname='" + str + "'", null);
        if (rawQuery.getCount() <= 0) {
            rawQuery.close();
            return;
        }
        (instance.getSwipeDatabase()).execSQL("DELETE FROM swipe WHERE pname='" + str + "'");
        while (rawQuery.moveToNext()) {
            String string = rawQuery.getString(0);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            resetSwipeAction(string);
        }
        rawQuery.close();
    }

    private void resetSwipeAction(String str) {
        LauncherState.INSTANCE.getPrefs().edit().putString(str, "None").putString(str + "cna", "None").apply();
    }

    // Removes a folder once it no longer holds any apps, then cleans up nested folders recursively.
    private boolean removeFolderEntry(String str) {
        boolean z = false;
        try {
            AppDatabase instance = AppDatabase.INSTANCE;
            Cursor rawQuery = (instance.getFolderDatabase()).rawQuery("SELECT * FROM folderapps WHERE id=" + str, null);
            if (rawQuery.getCount() < 1) {
                removeGestures(str);
                rawQuery.close();
                rawQuery = (instance.getFolderDatabase()).rawQuery("SELECT * FROM folderapps WHERE pname='" + str + "'", null);
                ArrayList arrayList = new ArrayList();
                while (rawQuery.moveToNext()) {
                    arrayList.add(rawQuery.getString(0));
                }
                rawQuery.close();
                AppDatabase instance2 = AppDatabase.INSTANCE;
                (instance2.getFolderDatabase()).execSQL("DELETE FROM folderapps WHERE pname='" + str + "'");
                (AppDatabase.INSTANCE.getFolderDatabase()).execSQL("DELETE FROM folder WHERE id=" + str);
                UnreadCountStore.INSTANCE.dismissBadge(str);
                removeSwipeEntries(str);
                AppDatabase instance3 = AppDatabase.INSTANCE;
                (instance3.getDragDropDatabase()).execSQL("DELETE FROM drag_drop_table WHERE pname='" + str + "'");
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    removeFolderEntry((String) it.next());
                }
                z = true;
            } else {
                rawQuery.close();
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
        return z;
    }

    private void removeGestures(String str) {
        AppsController appsController = this;
        new Thread(() -> removeGesturesFor(str, appsController)).start();
    }

    private static final synchronized void removeGesturesFor(String str, AppsController appsController) {
        Intrinsics.checkNotNullParameter(str, "$pName");
        Intrinsics.checkNotNullParameter(appsController, "this$0");
        try {
            String str2 = "[!na]" + str + "[!cln]";
            String str3 = File.separatorChar + str + "[!cln]";
            StringBuilder sb = new StringBuilder();
            GestureLibrary fromFile = GestureLibraries.fromFile(sb.append(appsController.context.getFilesDir().toString()).append("/geshome").toString());
            if (fromFile.load()) {
                Iterator it = new ArrayList(fromFile.getGestureEntries()).iterator();
                while (it.hasNext()) {
                    String str5 = (String) it.next();
                    Intrinsics.checkNotNull(str5);
                    if (str5.contains(str) && (str5.contains(str2) || str5.contains(str3) || str5.endsWith("[!cln]" + str))) {
                        if (str5.contains("/OnApp?!/") || str5.contains("/OnShortcut?!")) {
                            fromFile.removeEntry(str5);
                        } else {
                            // Keep the gesture, but store it under the part of the name before " / ".
                            ArrayList<Gesture> gestures = fromFile.getGestures(str5);
                            Iterator it2 = gestures.iterator();
                            while (it2.hasNext()) {
                                fromFile.removeEntry(str5);
                                String substring = str5.substring(0, str5.indexOf(" / "));
                                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                                fromFile.addGesture(substring, (Gesture) it2.next());
                            }
                        }
                    }
                }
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
            if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_FULLY_REMOVED")) {
                return;
            }
            if (LauncherState.INSTANCE.getHost() == null) {
                this.context = context;
                final PendingResult pendingResult = goAsync();
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... strArr) {
                        Intrinsics.checkNotNullParameter(strArr, "strings");
                        initializeFor(AppsController.this);
                        handleRemovedPackage(AppsController.this, intent);
                        clearDatabaseFor(AppsController.this);
                        pendingResult.finish();
                        return "Completed";
                    }
                }.execute(new String[0]);
            }
        } catch (Exception e) {
        }
    }
}
