/*
 * Gives one shared entry point for app lookups and startup sync. Lookups read LauncherState's
 * label map, keyed as package, slash, class. Eight static latches mark loading stages:
 * resetLatches creates them all, other code counts them down through the getters, and each await
 * method blocks for a fixed time at most. fillAppIcon and fillAppInfo give an ItemInfo its icon
 * and position from stored bytes, CacheCleaner, the label map or DragDropIconCache, in that order
 * of preference.
 */
package cache;

import app.dock.ItemInfo;


import g.app.gl.launcher.AppDetail;
import g.app.gl.launcher.DragDropIconCache;
import g.app.gl.launcher.ErrorLogger;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.ThemeHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import store.AppDetailStore;

public final class AppCache {
    public static final AppCache INSTANCE = new AppCache();
    /**
     * The latches are null until resetLatches runs, and every await method skips waiting while its
     * latch is null.
     */
    private static CountDownLatch cacheLatch;
    private static CountDownLatch dbLatch;
    private static CountDownLatch detailLatch;
    private static CountDownLatch finalLatch;
    private static CountDownLatch iconLatch;
    private static CountDownLatch iconsLatch;
    private static CountDownLatch initLatch;
    private static CountDownLatch packagesLatch;

    private AppCache() {
    }

    public final AppDetail getAppDetail(String pName, String cName) {
        Map<String, AppDetail> labelMap = LauncherState.INSTANCE.getLabelMap();
        // Package a and class b look up key a/b; the result is null when no entry exists.
        return labelMap.get(pName + '/' + cName);
    }

    public final boolean hasPackage(String pName) {
        Map<String, AppDetail> labelMap = LauncherState.INSTANCE.getLabelMap();
        Set<String> keySet = labelMap.keySet();
        for (String key : keySet) {
            // The slash stops a package from matching a longer one: a does not match key ab/c,
            // only a/c.
            if (key.startsWith(pName + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits at most 10 seconds and ignores whether the latch reached zero, so callers carry on
     * after a timeout as well. An interruption is logged and the method returns.
     */
    public final void awaitCache() {
        try {
            CountDownLatch countDownLatch = cacheLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    /**
     * Same pattern with a 5-second limit, like awaitInit; awaitFinal and awaitPackages allow 20
     * seconds, and the other four allow 10.
     */
    public final void awaitDb() {
        try {
            CountDownLatch countDownLatch = dbLatch;
            if (countDownLatch != null) {
                countDownLatch.await(5L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void awaitDetail() {
        try {
            CountDownLatch countDownLatch = detailLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void awaitFinal() {
        try {
            CountDownLatch countDownLatch = finalLatch;
            if (countDownLatch != null) {
                countDownLatch.await(20L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void awaitIcon() {
        try {
            CountDownLatch countDownLatch = iconLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void awaitIcons() {
        try {
            CountDownLatch countDownLatch = iconsLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void awaitInit() {
        try {
            CountDownLatch countDownLatch = initLatch;
            if (countDownLatch != null) {
                countDownLatch.await(5L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void awaitPackages() {
        try {
            CountDownLatch countDownLatch = packagesLatch;
            if (countDownLatch != null) {
                countDownLatch.await(20L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    public final void fillAppIcon(ItemInfo itemInfo, boolean useFallback) {
        if (itemInfo.getIconBytes() != null) {
            byte[] iconBytes = itemInfo.getIconBytes();
            // Null and empty byte arrays both fall through to the package lookup below.
            if (!(iconBytes.length == 0)) {
                itemInfo.setIcon(ThemeHelper.INSTANCE.decodeDrawable(itemInfo.getIconBytes()));
                return;
            }
        }
        // The icon is looked up by package only, with useFallback passed through.
        DragDropIconCache iconCache = new DragDropIconCache();
        String packageName = itemInfo.getPackageName();
        itemInfo.setIcon(iconCache.getEntry(packageName, LauncherState.INSTANCE.getRepository().getContext(), useFallback, false).getIcon());
    }

    /**
     * Sources are tried in order: stored bytes, then CacheCleaner when useIconCache is true, then
     * the label map. A later source fills the icon only if it is still null. Position is
     * overwritten by each later source that runs.
     */
    public final void fillAppInfo(ItemInfo itemInfo, boolean useIconCache) {
        // The icon is cleared first, because each later source fills it only while it is still
        // null.
        itemInfo.setIcon(null);
        if (itemInfo.getIconBytes() != null) {
            byte[] iconBytes = itemInfo.getIconBytes();
            if (!(iconBytes.length == 0)) {
                itemInfo.setIcon(ThemeHelper.INSTANCE.decodeDrawable(itemInfo.getIconBytes()));
                // With a decoded icon, the method returns early only when a marker is set and
                // differs from the bracket marker. Otherwise it continues, so position can still
                // be filled while the decoded icon is kept.
                if (itemInfo.getMarker() != null) {
                    LauncherState launcherState = LauncherState.INSTANCE;
                    if (!Objects.equals(itemInfo.getMarker(), launcherState.getBracketMarker())) {
                        return;
                    }
                }
            }
        }
        if (useIconCache) {
            if (itemInfo.getIcon() == null) {
                CacheCleaner cacheCleaner = CacheCleaner.INSTANCE;
                String packageName = itemInfo.getPackageName();
                String className = itemInfo.getClassName();
                itemInfo.setIcon(cacheCleaner.loadIcon(packageName, className));
            }
            CacheCleaner cacheCleaner2 = CacheCleaner.INSTANCE;
            String packageName2 = itemInfo.getPackageName();
            String className2 = itemInfo.getClassName();
            // The position comes from CacheCleaner even when the icon came from stored bytes.
            itemInfo.setPosition(cacheCleaner2.loadPosition(packageName2, className2));
            // Once the icon is found, the label map is skipped and CacheCleaner's position stays.
            if (itemInfo.getIcon() != null) {
                return;
            }
        }
        String packageName3 = itemInfo.getPackageName();
        String className3 = itemInfo.getClassName();
        AppDetail appDetail = getAppDetail(packageName3, className3);
        // With no label-map entry, the icon can stay null and the position keeps whatever was set
        // before.
        if (appDetail != null) {
            if (itemInfo.getIcon() == null) {
                itemInfo.setIcon(appDetail.getIcon());
            }
            itemInfo.setPosition(appDetail.getPosition());
        }
    }

    /** Removes every activity of the package. */
    public final void remove(String pName) {
        // The keys are copied because removeApp changes the map during the loop; for key a/b.C the
        // class passed on is b.C.
        for (String key : new java.util.ArrayList<>(LauncherState.INSTANCE.getLabelMap().keySet())) {
            if (key.startsWith(pName + "/")) {
                removeApp(pName, key.substring(pName.length() + 1));
            }
        }
    }

    public final void removeApp(String pName, String cName) {
        LauncherState launcherState = LauncherState.INSTANCE;
        Map<String, AppDetail> labelMap = launcherState.getLabelMap();
        // A found entry is always taken out of the widget list as well, and out of favorites when
        // it is dock or favorite.
        AppDetail remove = labelMap.remove(pName + '/' + cName);
        if (remove != null) {
            List<AppDetail> widgets = launcherState.getWidgets();
            widgets.remove(remove);
            if (remove.isDock() || remove.isFavorite()) {
                List<AppDetail> favorites = launcherState.getFavorites();
                favorites.remove(remove);
            }
        }
    }

    public final void resetLatches() {
        // Each latch has count 1, so one countDown releases all its waiters. Threads already
        // waiting on the old latch objects keep waiting on those.
        packagesLatch = new CountDownLatch(1);
        iconLatch = new CountDownLatch(1);
        initLatch = new CountDownLatch(1);
        dbLatch = new CountDownLatch(1);
        cacheLatch = new CountDownLatch(1);
        detailLatch = new CountDownLatch(1);
        iconsLatch = new CountDownLatch(1);
        finalLatch = new CountDownLatch(1);
    }

    public final AppDetail queryAppDetail(String pName, String cName) {
        // Reads from AppDetailStore instead of the in-memory label map.
        return AppDetailStore.INSTANCE.getDetail(pName, cName);
    }

    /**
     * These getters return null before resetLatches has run.
     */
    public final CountDownLatch getCacheLatch() {
        return cacheLatch;
    }

    public final CountDownLatch getDbLatch() {
        return dbLatch;
    }

    public final CountDownLatch getDetailLatch() {
        return detailLatch;
    }

    public final CountDownLatch getFinalLatch() {
        return finalLatch;
    }

    public final CountDownLatch getIconLatch() {
        return iconLatch;
    }

    public final CountDownLatch getIconsLatch() {
        return iconsLatch;
    }

    public final CountDownLatch getInitLatch() {
        return initLatch;
    }

    public final CountDownLatch getPackagesLatch() {
        return packagesLatch;
    }
}
