/*
 * Runs the launcher's backup and restore screen. The two public button handlers check storage
 * permission, then either open a document picker to restore or show a section picker and then a
 * create-document screen to export. A restore reads the chosen file as text and has BackupManager
 * parse it into section tags, which are offered back as labels; the picked sections are restored
 * on a background thread. Restored widget items are then rebound one at a time through widgetList,
 * restoreIndex and pendingWidget, and onActivityResult resumes that chain after each system bind
 * or configure screen. Export writes BackupManager's data to the created document on a worker
 * thread, and finishing a restore restarts the whole app process.
 */
package g.app.gl.al.activity;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.settings.BackupManager;

import app.upgrade.AppDatabase;

import app.dock.AppActions;
import app.dock.ItemInfo;

import g.app.gl.launcher.AUGApplication;
import g.app.gl.launcher.ErrorLogger;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.ListDialog;
import g.app.gl.launcher.MessageDialog;
import g.app.gl.launcher.R;
import g.app.gl.launcher.ThemeHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.text.Charsets;

import kotlin.collections.CollectionsKt;

public final class BackUpRestore extends AppCompatActivity {
    /**
     * The section picker currently on screen. It is dismissed before a new one is shown and again
     * in onStop.
     */
    private ListDialog currentDialog;
    /**
     * Created in initLabels with a dialog theme matching the light or dark preference.
     * showProgress and dismissProgress dereference it, so they rely on onCreate having run first.
     */
    private ProgressDialog progressDialog;
    private MessageDialog messageDialog;

    /**
     * Labels offered when backing up. They are set in initLabels, and the wallpaper entry is left
     * out on API 33 and above.
     */
    private String[] itemLabels;
    /**
     * Localized section names. getItemsForLabel and getLabelForTag compare against these exact
     * strings, so they are the only link between what the user picks and the tags that
     * BackupManager reads and writes.
     */
    private String homeLabel;
    private String drawerLabel;
    private String homeGestureLabel;
    private String wallpaperLabel;
    private String swipeLabel;
    private String themeLabel;
    private String securityLabel;
    private String lockerLabel;
    private String folderLabel;
    /**
     * Only files whose display name ends with this suffix are accepted for restore, and the
     * suggested export name carries it.
     */
    private final String backupExtension = ".aug";

    /**
     * Request codes for the document pickers and the permission prompt. onActivityResult checks
     * the two document codes first and treats any other result as a step of the widget chain.
     */
    private final int createRequestCode = 5;
    private final int openRequestCode = 1;
    private final int storagePermissionCode = 500;

    /**
     * Codes for the system widget bind screen and a widget's configure screen. onActivityResult
     * uses them to choose between handleConfigureResult and finishWidgetBind.
     */
    private final int bindRequestCode = 0xA;
    private final int configureRequestCode = 0xC;

    /**
     * Replaced with a new instance before each parse and each export. The restore thread and the
     * export writer work on whichever instance is current when they run.
     */
    private BackupManager backupManager = new BackupManager(this);
    /**
     * Items returned by the last successful restore. bindNextWidget walks this list by
     * restoreIndex and casts each entry to ItemInfo.
     */
    private List widgetList = new ArrayList();
    private int restoreIndex;
    /**
     * The item whose widget id is being bound. It is kept across activity results so that
     * finishWidgetBind can attach the id the system hands back.
     */
    private ItemInfo pendingWidget = new ItemInfo();

    private void initLabels() {
        homeLabel =
                getString(R.string.bkup_homeStr);
        drawerLabel =
                getString(R.string.bkup_drawerStr);
        homeGestureLabel =
                getString(R.string.bkup_home_gestureStr);
        wallpaperLabel =
                getString(R.string.bkup_wallpaperStr);
        swipeLabel =
                getString(R.string.bkup_swipeStr);
        themeLabel =
                getString(R.string.bkup_themeStr);
        securityLabel =
                getString(R.string.bkup_securityStr);
        lockerLabel =
                getString(R.string.bkup_lockerStr);
        folderLabel =
                getString(R.string.bkup_folderUiStr);

        // On API 33 and above the wallpaper section is not offered for backup. Both arrays place
        // the folder entry after theme, so the picker order differs from the field order.
        if (Build.VERSION.SDK_INT >= 33) {
            itemLabels = new String[]{
                    homeLabel, drawerLabel, homeGestureLabel,
                    swipeLabel, themeLabel, folderLabel,
                    securityLabel,
                    lockerLabel
            };
        } else {
            itemLabels = new String[]{
                    homeLabel, drawerLabel, homeGestureLabel,
                    wallpaperLabel, swipeLabel, themeLabel,
                    folderLabel,
                    securityLabel,
                    lockerLabel
            };
        }

        // The THEME preference defaults to 0, and only 0 counts as light; any other value picks
        // the dark dialog theme.
        int themePref =
                LauncherState.INSTANCE
                        .getPrefs()
                        .getInt("THEME", 0);
        boolean isLight = (themePref == 0);

        // From API 22 the device-default alert dialog styles are used; older versions take the
        // AlertDialog theme constants instead.
        if (Build.VERSION.SDK_INT >= 22) {
            int theme = isLight ?
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert :
                    android.R.style.Theme_DeviceDefault_Dialog_Alert;

            progressDialog =
                    new ProgressDialog(this, theme);
        } else {
            int theme = isLight ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
            progressDialog = new ProgressDialog(this, theme);
        }
    }

    private String createBackupFileName() {
        // hh is the 12-hour field and the pattern has no AM/PM marker, so 2 a.m. and 2 p.m. both
        // give 02 in the hour slot. The year keeps only two digits.
        String pattern = "dd-MM-yy_hh-mm-ss";
        String timestamp =
                new SimpleDateFormat(pattern, Locale.getDefault())
                        .format(Calendar.getInstance().getTime());

        return timestamp + backupExtension;
    }

    /**
     * Expands a picked label into the section tags BackupManager understands. The home label
     * stands for three tags. A label that matches none of the fields gives an empty list, so
     * picking it contributes nothing.
     */
    private List getItemsForLabel(String label) {
        if (Objects.equals(label, homeLabel)) {
            return CollectionsKt.listOf(
                    "[HOME]->",
                    "[DOCK-BK]->",
                    "[HOME-GES-UI]->"
            );
        }

        if (Objects.equals(label, drawerLabel)) {
            return CollectionsKt.listOf("[APP-DRAWER]->");
        }

        if (Objects.equals(label, homeGestureLabel)) {
            return CollectionsKt.listOf("[HOME-GESTURE]->");
        }

        if (Objects.equals(label, wallpaperLabel)) {
            return CollectionsKt.listOf("[WALLPAPER]->");
        }

        if (Objects.equals(label, swipeLabel)) {
            return CollectionsKt.listOf("[SWIPE]->");
        }

        if (Objects.equals(label, themeLabel)) {
            return CollectionsKt.listOf("[LOOK-FEEL]->");
        }

        if (Objects.equals(label, securityLabel)) {
            return CollectionsKt.listOf("[SECURITY]->");
        }

        if (Objects.equals(label, lockerLabel)) {
            return CollectionsKt.listOf("[LOCKER]->");
        }

        if (Objects.equals(label, folderLabel)) {
            return CollectionsKt.listOf("[FOLDER]->");
        }

        return CollectionsKt.emptyList();
    }

    /**
     * Returns true when writing can go ahead: always on API 33 and above, otherwise only when
     * WRITE_EXTERNAL_STORAGE is granted. Without the grant it either shows the explanation dialog,
     * whose action then asks for the permission, or asks directly. Both of those cases return
     * false so the caller stops, and the user has to press the button again after granting.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            return true;
        }

        int result =
                ContextCompat.checkSelfPermission(
                        this,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                );

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        boolean shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                );

        if (shouldShowRationale) {
            showDialog(
                    R.string.storagePerReq,
                    R.drawable.ic_alert,
                    R.string.ok,
                    null
            );
        } else {
            requestStoragePermission();
        }

        return false;
    }

    /**
     * True only on API 26 and above when the locked table's last row has 1 in its first column and
     * the owner table's last row does not. An empty locked table gives false. bindWidget uses this
     * result to show a toast instead of the system bind screen.
     */
    private boolean hasLockedOwner() {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }

        Cursor lockedCursor =
                AppDatabase.INSTANCE.getDatabase()
                        .rawQuery("SELECT * FROM locked", null);

        boolean isLocked = false;

        // Only the last row of each table decides the result.
        while (lockedCursor.moveToNext()) {
            isLocked = lockedCursor.getInt(0) == 1;
        }

        lockedCursor.close();

        if (!isLocked) {
            return false;
        }

        Cursor ownerCursor =
                AppDatabase.INSTANCE.getDatabase()
                        .rawQuery("SELECT * FROM owner", null);

        boolean isOwner = false;

        while (ownerCursor.moveToNext()) {
            isOwner = ownerCursor.getInt(0) == 1;
        }

        ownerCursor.close();

        return !isOwner;
    }

    /**
     * Builds the shared message dialog. The message resource id is also the key the listener
     * branches on: the storage request id leads to the permission prompt, and the completion id
     * restarts the app.
     */
    private void showDialog(int messageRes,
                            int iconRes,
                            int buttonRes,
                            String message) {

        messageDialog =
                new MessageDialog(
                        this,
                        iconRes,
                        messageRes,
                        buttonRes,
                        new MessageDialog.OnDialogActionListener() {
                            @Override
                            public void onAction(int actionRes) {
                                if (actionRes == R.string.storagePerReq) {
                                    requestStoragePermission();
                                } else if (actionRes == R.string.import_exportcompl) {
                                    restartApp();
                                }
                            }
                        },
                        message,
                        messageRes == R.string.import_exportcompl ? 3 : 0
                );

        // The completion dialog cannot be dismissed with back or an outside tap, so the user
        // leaves it only through its action, which restarts the app.
        if (messageRes == R.string.import_exportcompl) {
            MessageDialog dialog = messageDialog;
            dialog.setCancelable(false);
        }
    }

    /**
     * Returns the file's text, or null once an error dialog has been shown. The name and size
     * checks run only when both a descriptor and a metadata cursor are available; otherwise the
     * file is read without them. Lines are joined with no separator, so a two-line file holding a
     * and b comes back as ab.
     */
    private String readUriText(Uri uri) {
        try {
            try (ParcelFileDescriptor parcelFileDescriptor =
                         getContentResolver().openFileDescriptor(uri, "r")) {

                if (parcelFileDescriptor != null) {

                    try (Cursor cursor = getContentResolver()
                            .query(uri, null, null, null, null)) {

                        if (cursor != null) {
                            int sizeIndex =
                                    cursor.getColumnIndex(OpenableColumns.SIZE);

                            int nameIndex =
                                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                            // Only the first metadata row is read. A missing name falls back to
                            // empty, which then fails the extension check.
                            cursor.moveToFirst();

                            String fileName =
                                    cursor.getString(nameIndex);

                            if (fileName == null) {
                                fileName = "";
                            }

                            long size = cursor.getLong(sizeIndex);

                            boolean validFile =
                                    isBackupFile(fileName);

                            // A wrong extension is reported as an invalid file. Each null result
                            // has shown its error here.
                            if (!validFile) {
                                showNotValidFileError();
                                return null;
                            }

                            // A zero size is treated as unknown, and the length is measured from
                            // the open descriptor's channel instead.
                            if (size == 0L) {
                                FileInputStream fis =
                                        new FileInputStream(
                                                parcelFileDescriptor.getFileDescriptor()
                                        );

                                FileChannel channel =
                                        fis.getChannel();

                                size = channel.size();
                            }

                            // Converts to whole mebibytes by integer division, so the limit trips
                            // only from 11 MiB up. For example, 11534336 bytes gives 11 and is
                            // refused, while 11010048 bytes (10.5 MiB) gives 10 and is read.
                            long sizeInMb =
                                    size / 1048576;

                            if (sizeInMb > 10L) {
                                showRestoreTooLarge();
                                return null;
                            }
                        }
                    }
                }
            }

            StringBuilder stringBuilder = new StringBuilder();

            try (InputStream inputStream =
                         getContentResolver().openInputStream(uri)) {

                // With no stream the result is the empty string, not null, so the caller still
                // hands it to the parser.
                if (inputStream == null) {
                    return stringBuilder.toString();
                }

                try (BufferedReader reader =
                             new BufferedReader(new InputStreamReader(inputStream))) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }

                        stringBuilder.append(line);
                    }
                }
            }

            return stringBuilder.toString();
        } catch (IOException exception) {
            showUnknownError();
            return null;
        }
    }

    /**
     * Reattaches the launcher's shared preference listener. It is paired with
     * unregisterPrefListener around a restore.
     */
    private void registerPrefListener() {
        LauncherState launcherState =
                LauncherState.INSTANCE;

        launcherState.getPrefs()
                .registerOnSharedPreferenceChangeListener(
                        launcherState.getPrefsListener()
                );
    }

    /**
     * Moves to the next restored widget. Every path of the bind chain that does not wait for an
     * activity result ends here.
     */
    private void advanceWidgetQueue() {
        restoreIndex++;
        bindNextWidget();
    }

    /**
     * Lets the user pick any file type, because the extension is only checked afterwards in
     * readUriText. The result comes back under openRequestCode.
     */
    private void launchOpenDocument() {
        Intent intent =
                new Intent("android.intent.action.OPEN_DOCUMENT");

        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");

        startActivityForResult(intent, openRequestCode);
    }

    /**
     * Relaunches the app's launcher activity in a new task and then ends the process. This drops
     * all in-memory state, so the next start reads what was restored.
     */
    private void restartApp() {
        PackageManager packageManager =
                getPackageManager();

        String packageName =
                getPackageName();

        Intent launchIntent =
                packageManager.getLaunchIntentForPackage(packageName);

        Intent restartIntent =
                Intent.makeRestartActivityTask(
                        launchIntent.getComponent()
                );

        startActivity(restartIntent);

        System.exit(0);
    }

    /**
     * Takes the whole file text. The parser's first element is a status string and the rest are
     * section tags. Only SUCCESS leads to the picker; the other listed statuses each show their
     * dialog, and an unlisted status shows nothing.
     */
    private void handleRestoreFile(String inputString) {
        // A fresh manager for each restore. startRestoreJob later calls restoreItems on this same
        // instance.
        backupManager = new BackupManager(this);

        List parsedList =
                backupManager.parseBackup(inputString);

        String responseTag =
                (String) parsedList.get(0);

        parsedList.remove(0);

        switch (responseTag) {
            case "SUCCESS": {
                // Insertion-ordered and keyed by label, so tags that share a label collapse. For
                // example, a file with [HOME]->, [DOCK-BK]-> and [SWIPE]-> yields two entries,
                // home then swipe. Tags with no known label share the empty label. The stored tag
                // values are not read again, because picks are expanded through getItemsForLabel.
                Map map = new LinkedHashMap();

                for (Object tag : parsedList) {
                    String labelValue =
                            getLabelForTag((String) tag);

                    map.put(labelValue, tag);
                }

                int size = map.size();

                String[] labels =
                        new String[size];

                // Pre-filled with empty strings. Every slot is then overwritten by the key loop
                // below, since the array has exactly the map's size.
                for (int i = 0; i < size; i++) {
                    labels[i] = "";
                }

                Iterator iterator =
                        map.keySet().iterator();

                int index = 0;

                while (iterator.hasNext()) {
                    Object key = iterator.next();

                    labels[index] =
                            (String) key;

                    index++;
                }

                showItemSelection(labels, false);
                break;
            }

            case "NOT VALID FILE":
                showNotValidFileError();
                break;

            case "HIGHER VERSION":
                showHigherVersionError();
                break;

            case "NOT VALID VERSION":
                showNotValidVersionError();
                break;

            case "UNKNOWN ERROR":
                showUnknownError();
                break;
        }
    }

    /**
     * Shows the spinner and detaches the preference listener before restoreItems runs on a
     * background thread. Back on the UI thread, success starts the widget chain at index 0 with
     * the manager's restored items. Failure only reattaches the listener and shows no error
     * dialog. On success the listener stays detached, and the chain ends in the restart dialog.
     */
    private void startRestoreJob(List possibleItems) {
        showProgress();
        unregisterPrefListener();

        BackUpRestore activity = BackUpRestore.this;

        Thread thread = new Thread(() -> {
            boolean result =
                    activity.backupManager.restoreItems(possibleItems);

            activity.runOnUiThread(() -> {
                activity.dismissProgress();

                if (result) {
                    BackupManager manager =
                            activity.backupManager;

                    activity.widgetList =
                            manager.getRestoredItems();

                    activity.restoreIndex = 0;
                    activity.bindNextWidget();
                } else {
                    activity.registerPrefListener();
                }
            });
        });

        thread.start();
    }

    /**
     * The message resource takes the limit as its format argument; "10" matches the MiB limit
     * checked in readUriText.
     */
    private void showRestoreTooLarge() {
        String message =
                getString(R.string.restore_too_large);

        String formatted =
                String.format(message, "10");

        showDialog(
                R.string.restore_too_large,
                R.drawable.ic_alert,
                R.string.ok,
                formatted
        );
    }

    private void showHigherVersionError() {
        showDialog(
                R.string.higherVersion,
                R.drawable.ic_alert,
                R.string.ok,
                null
        );
    }

    private void showNotValidFileError() {
        showDialog(
                R.string.notValidFile,
                R.drawable.ic_alert,
                R.string.ok,
                null
        );
    }

    private void showNotValidVersionError() {
        showDialog(
                R.string.notValidVersion,
                R.drawable.ic_alert,
                R.string.ok,
                null
        );
    }

    /**
     * Shown once bindNextWidget runs past the last widget, including when no widgets were
     * restored. Its action restarts the app, as set up in showDialog.
     */
    private void showRestoreCompleted() {
        showDialog(
                R.string.import_exportcompl,
                R.drawable.ic_alert,
                R.string.okay,
                null
        );
    }

    private void showUnknownError() {
        showDialog(
                R.string.unknownError,
                R.drawable.ic_alert,
                R.string.ok,
                null
        );
    }

    /**
     * Allocates a fresh widget id, remembers the item, then takes one of three paths. If binding
     * is allowed at once, the widget is added directly or its configure screen is opened. If
     * binding is not allowed and hasLockedOwner is true, a toast is shown and the widget is
     * skipped. Otherwise the system bind screen is launched and the chain resumes in
     * onActivityResult.
     */
    private void bindWidget(ComponentName provider, ItemInfo item) {
        AUGApplication.Companion appContext =
                AUGApplication.Companion;

        AppWidgetHost widgetHost =
                appContext.getWidgetHost();

        int appWidgetId =
                widgetHost.allocateAppWidgetId();

        pendingWidget = item;

        AppWidgetManager widgetManager =
                appContext.getWidgetManager();

        if (widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider)) {

            AppWidgetProviderInfo info =
                    appContext.getWidgetManager()
                            .getAppWidgetInfo(appWidgetId);

            // A widget that needs configuring comes back through configureRequestCode, so its item
            // is added in finishWidgetBind rather than here.
            if (info.configure != null) {
                startWidgetConfigure(appWidgetId, info);
                return;
            } else {
                pendingWidget.setWidgetId(appWidgetId);

                AppActions.INSTANCE
                        .addItem(pendingWidget);
            }

        } else if (hasLockedOwner()) {
            String message =
                    getString(R.string.widget_no_perm);

            showToast(message);
        } else {

            // The extras use the AppWidgetManager key names for the id and provider.
            // handleConfigureResult reads the id back from the result under the same key.
            Intent bindIntent =
                    new Intent("android.appwidget.action.APPWIDGET_BIND");

            bindIntent.putExtra(
                    "appWidgetId",
                    appWidgetId
            );

            bindIntent.putExtra(
                    "appWidgetProvider",
                    provider
            );

            addWidgetExtras(bindIntent);

            startActivityForResult(
                    bindIntent,
                    bindRequestCode
            );

            // Returning here leaves restoreIndex unchanged until onActivityResult advances it.
            return;
        }

        advanceWidgetQueue();
    }

    /**
     * Serves both directions: the backup flag is passed on to ListDialog, and the listener decides
     * what to do from the which string. Picked positions index into labels and are expanded into
     * tags, so picking home plus swipe gives four tags.
     */
    private void showItemSelection(String[] labels, boolean backup) {
        ListDialog dialog =
                currentDialog;

        if (dialog != null) {
            dialog.dismiss();
        }

        BackUpRestore activity =
                this;

        ListDialog listDialog =
                new ListDialog(
                        activity,
                        labels,
                        backup,
                        new ListDialog.OnItemsChosenListener() {
                            @Override
                            public void onItemsChosen(ListDialog dialog,
                                                      List positions,
                                                      String which) {

                                // An empty selection starts neither an export nor a restore.
                                if (positions.isEmpty()) {
                                    return;
                                }

                                List itemsList =
                                        new ArrayList();

                                Iterator iterator =
                                        positions.iterator();

                                while (iterator.hasNext()) {
                                    int position =
                                            ((Number) iterator.next()).intValue();

                                    String label =
                                            labels[position];

                                    List selectedItems =
                                            activity.getItemsForLabel(label);

                                    Iterator innerIterator =
                                            selectedItems.iterator();

                                    while (innerIterator.hasNext()) {
                                        Object item =
                                                innerIterator.next();
                                        itemsList.add((String) item);
                                    }
                                }

                                // Anything other than the exact string backup is treated as a
                                // restore.
                                if (Objects.equals(which, "backup")) {
                                    activity.exportItems(itemsList);
                                } else {
                                    activity.startRestoreJob(itemsList);
                                }
                            }
                        }
                );

        currentDialog = listDialog;

        ListDialog dialogToShow =
                currentDialog;

        dialogToShow.show();
    }

    /**
     * Reconfigures the single progress dialog on each use. The user cannot cancel it, so it closes
     * only through dismissProgress.
     */
    private void showProgress() {
        Dialog progressDialog =
                this.progressDialog;

        progressDialog.setCancelable(false);

        ProgressDialog mProgressDialog =
                this.progressDialog;

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        ProgressDialog dialog =
                this.progressDialog;

        String message =
                getString(R.string.please_wait);

        dialog.setMessage(message);

        ProgressDialog dialogToShow =
                this.progressDialog;

        dialogToShow.show();
    }

    /**
     * Opens the widget's configure screen under configureRequestCode. From API 34 it passes
     * options that allow background activity starts for the launch. If the launch throws, the
     * widget is skipped and the chain moves on.
     */
    private void startWidgetConfigure(int appWidgetId,
                                      AppWidgetProviderInfo info) {
        try {

            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options =
                        ActivityOptions.makeBasic();

                options.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                );

                Bundle bundle =
                        options.toBundle();

                AUGApplication.Companion.getWidgetHost()
                        .startAppWidgetConfigureActivityForResult(
                                this,
                                appWidgetId,
                                0,
                                configureRequestCode,
                                bundle
                        );

            } else {
                AUGApplication.Companion.getWidgetHost()
                        .startAppWidgetConfigureActivityForResult(
                                this,
                                appWidgetId,
                                0,
                                configureRequestCode,
                                null
                        );
            }

        } catch (Exception exception) {
            advanceWidgetQueue();
        }
    }

    private void showToast(String message) {
        Context context = this;
        int duration = Toast.LENGTH_LONG;

        Toast toast =
                Toast.makeText(context, message, duration);

        toast.show();
    }

    private void unregisterPrefListener() {
        LauncherState launcherState =
                LauncherState.INSTANCE;

        launcherState.getPrefs()
                .unregisterOnSharedPreferenceChangeListener(
                        launcherState.getPrefsListener()
                );
    }

    /**
     * A case-sensitive suffix test, so a name ending in .AUG is refused.
     */
    private boolean isBackupFile(String fileName) {
        return fileName.endsWith(backupExtension);
    }

    // Binds the widget at restoreIndex, or reports completion once all are done.
    private void bindNextWidget() {
        int size = widgetList.size();
        int index = restoreIndex;

        // This test also covers an empty list, so a restore without widgets goes straight to the
        // completion dialog.
        if (size <= index) {
            showRestoreCompleted();
            return;
        }

        ItemInfo item =
                (ItemInfo) widgetList.get(index);

        try {
            String packageName =
                    item.getPackageName();

            String provider =
                    item.getWidgetProvider();

            // Drops as many leading characters as the launcher's prefix has, leaving the class
            // name. A provider string shorter than the prefix throws, and the catch logs it and
            // skips the item.
            String className =
                    provider.substring(LauncherState.INSTANCE.getWidgetProviderPrefix().length());

            bindWidget(new ComponentName(packageName, className), item);
        } catch (Exception exception) {
            ErrorLogger.INSTANCE.log(exception);
            advanceWidgetQueue();
        }
    }

    /**
     * The inverse of getItemsForLabel for single tags. All three home tags map to the home label,
     * and unknown tags get the empty string.
     */
    private String getLabelForTag(String tag) {
        if (Objects.equals(tag, "[HOME]->")
                || Objects.equals(tag, "[HOME-GES-UI]->")
                || Objects.equals(tag, "[DOCK-BK]->")
        ) {
            return this.homeLabel;
        }

        if (Objects.equals(tag, "[APP-DRAWER]->")) {
            return this.drawerLabel;
        }

        if (Objects.equals(tag, "[HOME-GESTURE]->")) {
            return this.homeGestureLabel;
        }

        if (Objects.equals(tag, "[WALLPAPER]->")) {
            return this.wallpaperLabel;
        }

        if (Objects.equals(tag, "[SWIPE]->")) {
            return this.swipeLabel;
        }

        if (Objects.equals(tag, "[LOOK-FEEL]->")) {
            return this.themeLabel;
        }

        if (Objects.equals(tag, "[SECURITY]->")) {
            return this.securityLabel;
        }

        if (Objects.equals(tag, "[LOCKER]->")) {
            return this.lockerLabel;
        }

        if (Objects.equals(tag, "[FOLDER]->")) {
            return this.folderLabel;
        }

        return "";
    }

    /**
     * The answer arrives in onRequestPermissionsResult under storagePermissionCode.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            return;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                storagePermissionCode
        );
    }

    /**
     * Puts empty lists under AppWidgetManager's custom-info and custom-extras keys on the bind
     * request.
     */
    private void addWidgetExtras(Intent intent) {
        intent.putParcelableArrayListExtra(
                "customInfo",
                new ArrayList()
        );

        intent.putParcelableArrayListExtra(
                "customExtras",
                new ArrayList()
        );
    }

    /**
     * Export needs mounted external storage and a free-space check against 10485760 bytes (10
     * MiB). The check passes only when LauncherState returns the exact string true.
     */
    private boolean isStorageReady() {
        String state =
                Environment.getExternalStorageState();

        boolean mounted =
                Objects.equals(
                        state,
                        Environment.MEDIA_MOUNTED
                );

        if (!mounted) {
            return false;
        }

        LauncherState launcherState =
                LauncherState.INSTANCE;

        int minBytes = 10485760;

        String freeSpaceResult =
                launcherState.getFreeSpaceState(
                        launcherState.getRepository().getContext(),
                        minBytes
                );

        return Objects.equals(freeSpaceResult, "true");
    }

    /**
     * Runs on a worker thread. It clears and then reads the manager's backup data, writes it as
     * UTF-8, and reads back the document's name and size to choose the result dialog. The size
     * check comes after the write and only decides which dialog is shown. Exceptions are only
     * logged, and the spinner is dismissed on every path.
     */
    private void writeBackupToUri(Uri uri) {
        showProgress();

        BackUpRestore activity =
                this;

        Thread writeThread =
                new Thread(() -> {
                    try (ParcelFileDescriptor descriptor =
                                 activity.getContentResolver()
                                         .openFileDescriptor(uri, "w")) {

                        if (descriptor != null) {
                            try (FileOutputStream outputStream =
                                         new FileOutputStream(
                                                 descriptor.getFileDescriptor()
                                         )) {

                                Runnable resultTask;

                                activity.backupManager.clearBuffer();

                                String backupData =
                                        activity.backupManager.getBackupData();

                                if (backupData.length() > 0) {
                                    Charset charset =
                                            Charsets.UTF_8;

                                    byte[] dataBytes =
                                            backupData.getBytes(charset);

                                    outputStream.write(dataBytes);

                                    String fileName = "";

                                    long fileSize = 0L;

                                    try (Cursor cursor =
                                                 activity.getContentResolver()
                                                         .query(uri, null, null, null, null)) {

                                        if (cursor != null) {
                                            int nameIndex =
                                                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                                            int sizeIndex =
                                                    cursor.getColumnIndex(OpenableColumns.SIZE);

                                            cursor.moveToFirst();

                                            String name =
                                                    cursor.getString(nameIndex);

                                            fileName = name;
                                            fileSize = cursor.getLong(sizeIndex);
                                        }
                                    }

                                    // A zero size from the provider is measured from the written
                                    // descriptor instead.
                                    if (fileSize == 0L) {
                                        FileInputStream fis =
                                                new FileInputStream(
                                                        descriptor.getFileDescriptor()
                                                );

                                        FileChannel channel =
                                                fis.getChannel();

                                        fileSize = channel.size();
                                    }

                                    String savedName = fileName;

                                    // Uses the same whole-MiB rule as restore: a file of 11 MiB or
                                    // more shows the too-large dialog. Otherwise the saved dialog
                                    // gets the display name, which is copied into a local for the
                                    // lambda.
                                    resultTask =
                                            fileSize / 1048576 > 10L
                                                    ? () -> showBackupTooLarge()
                                                    : () -> showBackupSaved(savedName);

                                } else {
                                    resultTask =
                                            () -> showNoDataError();
                                }

                                activity.runOnUiThread(resultTask);
                            }
                        }

                    } catch (FileNotFoundException exception) {
                        ErrorLogger.INSTANCE.log(exception);

                    } catch (IOException exception) {
                        ErrorLogger.INSTANCE.log(exception);
                    }

                    // Queued after any result dialog, so the spinner closes alike on success, on
                    // empty data and after logged errors.
                    activity.runOnUiThread(
                            () -> activity.dismissProgress()
                    );
                });

        writeThread.start();
    }

    /**
     * Starts backupItems on a background thread and opens the create-document screen right away
     * without waiting for it. The data is written later in writeBackupToUri, once a location comes
     * back under createRequestCode. A failed storage check reuses the no-data dialog.
     */
    private void exportItems(List itemsToExport) {
        if (isStorageReady()) {
            backupManager = new BackupManager(this);

            BackUpRestore activity =
                    this;

            Thread exportThread =
                    new Thread(() -> {
                        activity.backupManager.backupItems(itemsToExport);
                    });

            exportThread.start();

            launchCreateDocument();

        } else {
            showNoDataError();
        }
    }

    private void showNoDataError() {
        showDialog(
                R.string.no_data_to_backup,
                R.drawable.ic_alert,
                R.string.ok,
                null
        );
    }

    private void showBackupTooLarge() {
        String message =
                getString(R.string.backup_too_large);

        String formatted =
                String.format(message, "10");

        showDialog(
                R.string.backup_too_large,
                R.drawable.ic_alert,
                R.string.ok,
                formatted
        );
    }

    /**
     * With a known name, the saved dialog shows it through the format argument. With an empty
     * name, only a toast confirms the export.
     */
    private void showBackupSaved(String fileName) {
        if (fileName.length() > 0) {
            String message =
                    getString(R.string.backup_saved);

            String formatted =
                    String.format(message, fileName);

            showDialog(
                    R.string.backup_saved,
                    R.drawable.ic_alert,
                    R.string.ok,
                    formatted
            );

        } else {
            String message =
                    getString(R.string.export_complete);

            showToast(message);
        }
    }

    /**
     * Suggests a timestamped name with the backup suffix. The user may change it, but readUriText
     * later insists on the suffix.
     */
    private void launchCreateDocument() {
        Intent intent =
                new Intent("android.intent.action.CREATE_DOCUMENT");

        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");

        intent.putExtra(
                Intent.EXTRA_TITLE,
                createBackupFileName()
        );

        startActivityForResult(intent, createRequestCode);
    }

    /**
     * Attaches the id returned in the result to the pending item, adds the item and moves on. A
     * missing id is stored as -1.
     */
    private void finishWidgetBind(Intent intent) {
        Bundle extras =
                intent.getExtras();

        int appWidgetId =
                extras.getInt("appWidgetId", -1);

        pendingWidget.setWidgetId(appWidgetId);

        AppActions.INSTANCE
                .addItem(pendingWidget);

        advanceWidgetQueue();
    }

    /**
     * Runs after the system bind screen. If the newly bound provider has a configure activity,
     * that screen opens next and the chain waits again; otherwise the item is finished now.
     */
    private void handleConfigureResult(Intent intent) {
        Bundle extras =
                intent.getExtras();

        int appWidgetId =
                extras.getInt("appWidgetId", -1);

        AppWidgetProviderInfo info =
                AUGApplication.Companion.getWidgetManager()
                        .getAppWidgetInfo(appWidgetId);

        if (info.configure != null) {
            startWidgetConfigure(appWidgetId, info);
        } else {
            finishWidgetBind(intent);
        }
    }

    /**
     * Button handler for export. Nothing happens until storage permission is available.
     */
    public final void backUpData(View view) {
        boolean permissionGranted =
                checkStoragePermission();

        if (permissionGranted) {
            String[] itemLabels =
                    this.itemLabels;

            showItemSelection(itemLabels, true);
        }
    }

    /**
     * Document results are handled first, and any other request code is treated as a widget step.
     * For widget steps, a null data intent or any result other than OK advances the chain. On
     * cancel, the allocated id carried in the result is also deleted from the widget host.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == openRequestCode) {

            // Backing out of the picker is silent.
            if (resultCode != RESULT_OK) {
                return;
            }

            Uri documentUri =
                    data == null ? null : data.getData();

            if (documentUri == null) {
                showUnknownError();
                return;
            }

            String inputString =
                    readUriText(documentUri);

            if (inputString == null) {
                return;
            }

            handleRestoreFile(inputString);
            return;
        }

        if (requestCode == createRequestCode) {

            if (resultCode != RESULT_OK) {
                return;
            }

            Uri documentUri =
                    data == null ? null : data.getData();

            // A missing location reuses the no-data dialog.
            if (documentUri == null) {
                showNoDataError();
                return;
            }

            writeBackupToUri(documentUri);
            return;
        }

        if (data == null) {
            advanceWidgetQueue();
            return;
        }

        if (resultCode == RESULT_OK) {

            if (requestCode == bindRequestCode) {
                handleConfigureResult(data);
            } else if (requestCode == configureRequestCode) {
                finishWidgetBind(data);
            }

        } else {

            if (resultCode == RESULT_CANCELED) {
                int appWidgetId =
                        data.getIntExtra("appWidgetId", -1);

                if (appWidgetId != -1) {
                    AUGApplication.Companion.getWidgetHost()
                            .deleteAppWidgetId(appWidgetId);
                }
            }

            advanceWidgetQueue();
        }
    }

    /**
     * The theme is applied before super.onCreate so the window uses it. initLabels runs last and
     * creates the progress dialog that the other methods use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme =
                ThemeHelper.INSTANCE.getThemeStyle();

        setTheme(theme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);

        ThemeHelper.INSTANCE.setupActionBar(this);

        initLabels();
    }

    /**
     * A grant only re-runs the check, and its result is discarded, so the user has to start the
     * backup or restore again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        boolean isExpectedRequest =
                requestCode == storagePermissionCode;

        boolean grantedSuccessfully =
                grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (isExpectedRequest && grantedSuccessfully) {
            checkStoragePermission();
        }
    }

    /**
     * Closes any open picker and the spinner when the screen leaves view. A background job that is
     * still running keeps going, and its later dismissProgress call cancels again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        ListDialog dialog =
                currentDialog;

        if (dialog != null) {
            dialog.dismiss();
        }

        dismissProgress();
    }

    private void dismissProgress() {
        Dialog progressDialog =
                this.progressDialog;

        progressDialog.cancel();
    }

    /**
     * Button handler for restore. The file picker opens only when storage permission is available.
     */
    public final void restoreData(View view) {
        boolean permissionGranted =
                checkStoragePermission();

        if (permissionGranted) {
            launchOpenDocument();
        }
    }
}
