package g.app.gl.launcher;

import android.graphics.drawable.Drawable;

/** One app of the drawer (or a folder entry): package, activity, user, label and icon. */
public class AppDetail {
    private String packageName;
    private String className;
    private Long profileId;
    private int id;
    private int position;
    private byte[] currentIcon;
    private Drawable icon;
    private Drawable cachedIcon;
    private Drawable defaultIcon;
    private String label;
    private String defaultLabel;
    private boolean hasCustomIcon;
    private boolean disabled;
    private boolean unread;
    private boolean dock;
    private boolean favorite;

    public String getPackageName() { return packageName; }
    public void setPackageName(String p) { packageName = p; }
    public String getClassName() { return className; }
    /** The key a drawer entry is told apart by: a folder's is the folder package. */
    public String getKey() { return className; }
    public void setClassName(String c) { className = c; }
    public Long getProfileId() { return profileId; }
    public void setProfileId(Long p) { profileId = p; }
    public Long getUser() { return profileId; }
    public void setUser(Long p) { profileId = p; }
    public int getId() { return id; }
    public void setId(int i) { id = i; }
    public int getPosition() { return position; }
    public void setPosition(int p) { position = p; }
    public int getSlot() { return position; }
    public byte[] getCurrentIcon() { return currentIcon; }
    public void setCurrentIcon(byte[] b) { currentIcon = b; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable d) { icon = d; }
    public Drawable getCachedIcon() { return cachedIcon; }
    public void setCachedIcon(Drawable d) { cachedIcon = d; }
    public Drawable getDefaultIcon() { return defaultIcon; }
    public void setDefaultIcon(Drawable d) { defaultIcon = d; }
    public String getLabel() { return label; }
    public void setLabel(String l) { label = l; }
    public String getTitle() { return label; }
    public void setTitle(String t) { label = t; }
    public String getDefaultLabel() { return defaultLabel; }
    public void setDefaultLabel(String l) { defaultLabel = l; }
    public boolean getHasCustomIcon() { return hasCustomIcon; }
    public void setHasCustomIcon(boolean b) { hasCustomIcon = b; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean b) { disabled = b; }
    public boolean isUnread() { return unread; }
    public void setUnread(boolean b) { unread = b; }
    public boolean isDock() { return dock; }
    public void setDock(boolean b) { dock = b; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean b) { favorite = b; }
    /** The folder the app sits in: the drawer's apps sit in none. */
    public Object getFolder() { return null; }

    /** The key of this app's badge count: its package, or "#id$package" for another profile. */
    public String getBadgeKey() { return LauncherState.INSTANCE.formatPackageKey(packageName, profileId); }
}
