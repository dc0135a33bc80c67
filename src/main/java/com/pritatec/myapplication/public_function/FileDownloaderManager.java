/*
 * Process-wide registry from notification id to FileDownloader. getInstance creates the single
 * instance lazily, and every method synchronizes on it, so several threads can add, remove and
 * look up entries concurrently.
 */
package com.pritatec.myapplication.public_function;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the live FileDownloaders by notification id, so the notification actions and the details
 * screen can find them again.
 */
public class FileDownloaderManager {

    private static FileDownloaderManager instance;

    /**
     * Insertion order is kept, and the app-id search depends on it. Putting an id that is already
     * present keeps that id's original position.
     */
    private final Map<Integer, FileDownloader> downloaders = new LinkedHashMap<>();

    private FileDownloaderManager() {
    }

    public static synchronized FileDownloaderManager getInstance() {
        if (instance == null) {
            instance = new FileDownloaderManager();
        }
        return instance;
    }

    public synchronized void addDownloader(int notificationId, FileDownloader downloader) {
        // A second add with the same id replaces the earlier downloader.
        downloaders.put(notificationId, downloader);
    }

    public synchronized void removeDownloader(int notificationId) {
        downloaders.remove(notificationId);
    }

    // 未知的 id 返回 null
    public synchronized FileDownloader getDownloader(int notificationId) {
        return downloaders.get(notificationId);
    }

    // 返回该应用最近一次下载的通知 id; 没有时返回 null
    public synchronized Integer getNotificationIdByAppId(String appId) {
        Integer found = null;
        if (appId == null) {
            return null;
        }
        // The loop never breaks, so each match overwrites found. For example, if ids 3 and then 7
        // belong to one app, 7 is returned.
        for (Map.Entry<Integer, FileDownloader> entry : downloaders.entrySet()) {
            if (appId.equals(entry.getValue().getAppId())) {
                found = entry.getKey();
            }
        }
        return found;
    }
}
