/*
 * Holds one home or dock item in memory between its drag_drop_table row and its on-screen view.
 * AppActions turns the stored fields into a row, HomeDragController moves the cell fields and
 * reads the view's parent to move it, and BackupManager fills one from a saved row. Each accessor
 * reads or writes a plain field with no checks, except getAppLabel and getDefaultTitle, which look
 * the label up in LauncherState's label map on each call. A finished drop or move sets the
 * current, target, origin and last cells to the same cell.
 */
package app.dock;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One home or dock item: a row of drag_drop_table (id, pageid, x, y, spanx, spany, pname, cname,
 * intent, current_icon, icon, label, widgetid). Page -1 is the dock. Callers name some fields
 * in more than one way; each alias below reads and writes the same field.
 */
public class ItemInfo {
    /**
     * AppActions.addItem sets this to the id of the inserted row; updateItem and deleteItem match
     * rows on it, so an item that was never inserted still has the default 0.
     */
    private int id;
    private int pageId;
    /**
     * The top left cell; takenCells and plan treat the item as covering spanX columns and spanY
     * rows from here.
     */
    private int cellX, cellY;
    /**
     * HomeDragController.setCell writes these three pairs and cellX/cellY together, and layoutPage
     * copies the cell into the target before asking the layout to move the view.
     */
    private int targetCellX, targetCellY;
    private int originCellX, originCellY;
    private int lastCellX, lastCellY;
    /**
     * Both start at 1, so a new item covers a single cell; addWidget replaces them with the
     * provider's size in cells.
     */
    private int spanX = 1, spanY = 1;
    private String packageName;
    private String className;
    private String intentUri;
    /**
     * Only intentUri is written to the intent column by AppActions; this Intent object is never
     * saved.
     */
    private Intent intent;
    private byte[] customIcon;
    private byte[] defaultIcon;
    /**
     * Not stored; only the customIcon and defaultIcon bytes reach the table.
     */
    private Drawable icon;
    private String title;
    /**
     * Not written to the table: the label column takes title, and resolveItem copies this value
     * into title.
     */
    private String label;
    private int appWidgetId;
    private int position;
    private Long profileId;
    private boolean disabled;
    /**
     * The view showing the item; HomeDragController moves it through its parent layout, and it is
     * never saved.
     */
    private View view;
    private String itemId;
    private int itemType, containerType;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getPageId() { return pageId; }
    public void setPageId(int pageId) { this.pageId = pageId; }

    public int getCellX() { return cellX; }
    public void setCellX(int x) { cellX = x; }
    public int getCellY() { return cellY; }
    public void setCellY(int y) { cellY = y; }
    public int getX() { return cellX; }
    /**
     * Kotlin code that assigns x or y, such as BackupManager.widgetItem, goes through these
     * setters and so sets cellX and cellY.
     */
    public void setX(int x) { cellX = x; }
    public int getY() { return cellY; }
    public void setY(int y) { cellY = y; }
    public int getColumn() { return cellX; }
    public void setColumn(int x) { cellX = x; }
    public int getRow() { return cellY; }
    public void setRow(int y) { cellY = y; }

    public int getTargetCellX() { return targetCellX; }
    public void setTargetCellX(int x) { targetCellX = x; }
    public int getTargetCellY() { return targetCellY; }
    public void setTargetCellY(int y) { targetCellY = y; }
    public int getTargetColumn() { return targetCellX; }
    public void setTargetColumn(int x) { targetCellX = x; }
    public int getTargetRow() { return targetCellY; }
    public void setTargetRow(int y) { targetCellY = y; }

    public int getOriginCellX() { return originCellX; }
    public void setOriginCellX(int x) { originCellX = x; }
    public int getOriginCellY() { return originCellY; }
    public void setOriginCellY(int y) { originCellY = y; }
    public int getOriginColumn() { return originCellX; }
    public void setOriginColumn(int x) { originCellX = x; }
    public int getOriginRow() { return originCellY; }
    public void setOriginRow(int y) { originCellY = y; }

    public int getLastCellX() { return lastCellX; }
    public void setLastCellX(int x) { lastCellX = x; }
    public int getLastCellY() { return lastCellY; }
    public void setLastCellY(int y) { lastCellY = y; }
    public int getPrevColumn() { return lastCellX; }
    public void setPrevColumn(int x) { lastCellX = x; }
    public int getPrevRow() { return lastCellY; }
    public void setPrevRow(int y) { lastCellY = y; }

    public int getSpanX() { return spanX; }
    public void setSpanX(int s) { spanX = s; }
    public int getSpanY() { return spanY; }
    public void setSpanY(int s) { spanY = s; }
    /**
     * A count of cells, the same value as spanX, not a size in pixels.
     */
    public int getCellWidth() { return spanX; }
    public void setCellWidth(int s) { spanX = s; }
    public int getCellHeight() { return spanY; }
    public void setCellHeight(int s) { spanY = s; }

    /** pname: the app's package, or the folder id of a folder item. */
    public String getPackageName() { return packageName; }
    public void setPackageName(String p) { packageName = p; }
    public String getPackageKey() { return packageName; }
    public String getAppKey() { return packageName; }
    public void setAppKey(String p) { packageName = p; }
    public void setPackageKey(String p) { packageName = p; }

    /** cname: the activity, folderPackage for a folder, or a '!' widget / '+' shortcut marker. */
    public String getClassName() { return className; }
    public void setClassName(String c) { className = c; }
    public String getGroup() { return className; }
    public void setGroup(String c) { className = c; }
    /**
     * For a widget row made by addWidget this returns bangMarker followed by the provider's class
     * name.
     */
    public String getWidgetProvider() { return className; }
    public String getKey() { return className; }
    public void setKey(String c) { className = c; }

    public String getIntentUri() { return intentUri; }
    public void setIntentUri(String uri) { intentUri = uri; }
    public Intent getIntent() { return intent; }
    public void setIntent(Intent i) { intent = i; }

    /** current_icon: the icon the user chose. */
    public byte[] getCustomIcon() { return customIcon; }
    public void setCustomIcon(byte[] b) { customIcon = b; }
    /**
     * Aliases customIcon, not defaultIcon; resolveItem copies it into defaultIcon, so a new
     * shortcut holds the same bytes in both columns.
     */
    public byte[] getIconBytes() { return customIcon; }
    public void setIconBytes(byte[] b) { customIcon = b; }
    /** icon: the item's own stored icon. */
    public byte[] getDefaultIcon() { return defaultIcon; }
    public void setDefaultIcon(byte[] b) { defaultIcon = b; }

    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable d) { icon = d; }

    /** label column: the stored label, or bracketMarker when the app's own label is shown. */
    public String getTitle() { return title; }
    public void setTitle(String t) { title = t; }
    /**
     * For a widget row saved by addWidget this is bracketMarker.
     */
    public String getMarker() { return title; }
    /** The label shown under the icon. */
    /** The app's own label, from the launcher's list of apps. */
    public String getAppLabel() {
        // The key is pname and cname joined by '/'; a folder item's key is its folder id and
        // folderPackage, and any key with no entry gives null.
        g.app.gl.launcher.AppDetail app = g.app.gl.launcher.LauncherState.INSTANCE.getLabelMap().get(packageName + "/" + className);
        return app == null ? null : app.getLabel();
    }
    public String getDefaultTitle() { return getAppLabel(); }
    public String getLabel() { return label; }
    public void setLabel(String l) { label = l; }

    public int getAppWidgetId() { return appWidgetId; }
    public void setAppWidgetId(int w) { appWidgetId = w; }
    public int getWidgetId() { return appWidgetId; }
    public void setWidgetId(int w) { appWidgetId = w; }

    /**
     * Not part of the drag_drop_table row that AppActions writes.
     */
    public int getPosition() { return position; }
    public void setPosition(int p) { position = p; }
    /**
     * Boxed, so it may be null when no profile was set.
     */
    public Long getProfileId() { return profileId; }
    public void setProfileId(Long p) { profileId = p; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean d) { disabled = d; }
    /** A pinned shortcut's id, its kind and where it goes, as the pin request gives them. */
    public String getItemId() { return itemId; }
    public void setItemId(String i) { itemId = i; }
    public int getItemType() { return itemType; }
    public void setItemType(int t) { itemType = t; }
    public int getContainerType() { return containerType; }
    public void setContainerType(int t) { containerType = t; }
    public View getView() { return view; }
    public void setView(View v) { view = v; }
}
