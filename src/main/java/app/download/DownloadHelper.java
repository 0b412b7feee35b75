/*
 * Static helpers over the Android DownloadManager: they enqueue downloads into a storage directory
 * with session cookies attached, find an entry by a substring of its source URI, copy a row's
 * status and percent progress into DownloadInfo, and remove or re-enqueue entries.
 * ensureDownloaded joins these: it looks up an entry by file name and checks the file on disk,
 * then enqueues when neither exists or when a successful entry's file is gone.
 * removeFailedDownloads removes failed entries before calling ensureAllDownloaded, so the lookup
 * no longer finds them. The lookup and query methods hold the DownloadHelper.class lock.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.ClientPrefs;
import app.logging.Logger;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadHelper {

    /**
     * Maps each string to its findIdByUri result, with -1 for no match. The whole string is the
     * search text, not just its file name, and duplicate strings collapse into one key.
     */
    public static Map<String, Long> getIdsByName(List<String> urls) {
        Map<String, Long> map = new HashMap<>();
        for (String url : urls) {
            map.put(url, findIdByUri(url));
        }
        return map;
    }

    // Returns the id of the first download whose URI contains the given text, or -1.
    public static long findIdByUri(String uri) {
        synchronized (DownloadHelper.class) {
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor cursor = getDownloadManager().query(query);
            int uriColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            int idColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);

            while (cursor.moveToNext()) {
                String downloadUri = cursor.getString(uriColumnIndex);
                // This is a substring test on the source URI, and the first matching row wins.
                // Most callers pass bare file names, so "a.pdf" also matches a URI ending in
                // "data.pdf".
                if (downloadUri.contains(uri)) {
                    long downloadId = cursor.getLong(idColumnIndex);
                    cursor.close();
                    return downloadId;
                }
            }
            // Reached when no row matched, including an empty cursor; -1 is the not-found value
            // that callers compare against.
            cursor.close();
            return -1;
        }
    }

    /**
     * Only the last path segment of uri counts: "docs/files/a.pdf" gives "a.pdf", and the result
     * is whether directory/a.pdf exists.
     */
    public static synchronized Boolean isFileInDirectory(String directory, String uri) {
        File file = new File(uri);
        File file1 = new File(directory, file.getName());
        return file1.exists();
    }

    public static synchronized Map<Long, DownloadInfo> getDownloadInfos(long[] ids) {
        if (ids.length == 0) {
            return new HashMap<>();
        }

        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(ids);
        Cursor cursor = getDownloadManager().query(query);
        Map<Long, DownloadInfo> progressMap = new HashMap<>();

        while (cursor.moveToNext()) {
            DownloadInfo downloadInfo = new DownloadInfo();

            String title = cursor.getString(cursor
                    .getColumnIndex(DownloadManager.COLUMN_TITLE));
            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            int status = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            long total = cursor.getLong(totalColumn);
            long downloaded = cursor.getLong(downloadedColumn);
            // COLUMN_TOTAL_SIZE_BYTES is -1 while the size is unknown, which gives 0 here;
            // otherwise 250 of 1000 bytes gives 25.0, which the int cast below turns into 25.
            double progress = total != -1 ? ((downloaded * 100D) / total) : 0;

            downloadInfo.title = title;
            downloadInfo.uri = uri;
            downloadInfo.progress = (int) progress;
            downloadInfo.status = status;
            downloadInfo.reason = cursor.getInt(reasonColumn);
            progressMap.put(id, downloadInfo);
        }

        cursor.close();
        return progressMap;
    }

    /**
     * Fills the same fields as getDownloadInfos, for one id. If no row matches, the object keeps
     * its defaults: null title and uri and zero progress, status and reason. A status of 0 equals
     * none of the STATUS_* constants, so every status check a caller makes on it fails.
     */
    public static synchronized DownloadInfo getDownloadInfo(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadId);
        Cursor cursor = getDownloadManager().query(query);
        DownloadInfo downloadInfo = new DownloadInfo();

        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor
                    .getColumnIndex(DownloadManager.COLUMN_TITLE));
            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            int status = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            long total = cursor.getLong(totalColumn);
            long downloaded = cursor.getLong(downloadedColumn);
            double progress = total != -1 ? ((downloaded * 100D) / total) : 0;

            downloadInfo.title = title;
            downloadInfo.uri = uri;
            downloadInfo.progress = (int) progress;
            downloadInfo.status = status;
            downloadInfo.reason = cursor.getInt(reasonColumn);
        }

        cursor.close();
        return downloadInfo;
    }

    public static void removeDownload(long downloadId) {
        Logger.debug("DOWN", "removed:" + downloadId);
        getDownloadManager().remove(downloadId);
    }

    public static void removeDownloads(List<String> urls) {
        // A null list does nothing. Each item is cut to its file name, and only the first download
        // whose URI contains that name is removed, so other entries matching the same name remain.
        if (urls == null) return;

        for (String url : urls) {

            String fileName = new File(url).getName();
            long downloadId = findIdByUri(fileName);
            if (downloadId != -1) {
                removeDownload(downloadId);
            }

        }

    }

    public static void removeFailedDownloads(List<String> downloads) {

        if (downloads == null) return;

        // Keeps the original strings, because removeDownloads and ensureAllDownloaded cut them to
        // file names themselves.
        List<String> uris = new ArrayList<>();
        for (String url : downloads) {
            String fileName = new File(url).getName();
            long downloadId = findIdByUri(fileName);
            if (downloadId != -1) {
                DownloadInfo downloadInfo = DownloadHelper.getDownloadInfo(downloadId);
                if (downloadInfo.status == DownloadManager.STATUS_FAILED) {
                    uris.add(url);
                }
            }
        }
        // Removal must come first: ensureDownloaded enqueues a missing file only when findIdByUri
        // returns -1, so a failed entry that is still listed would only be logged. A failed item
        // whose file already exists in storage is removed but not enqueued again.
        removeDownloads(uris);
        ensureAllDownloaded(uris);
    }

    public static long enqueueDownload(Uri uri, String destination, String fileName) {
        File destinationFile = new File(destination, fileName);
        Uri uri1 = Uri.fromFile(destinationFile);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setVisibleInDownloadsUi(true);
        // The system would show the URI's last segment, which is this name; set it so every query row has a title.
        request.setTitle(fileName);

        ClientPrefs prefs = new ClientPrefs(Axonator.getContext());

        // The request carries the session from ClientPrefs: a Cookie header with the csrftoken,
        // sessionid and ishoutToken values, plus the same CSRF value in X-CSRFToken.
        request.addRequestHeader("Cookie", "csrftoken=" + prefs.getCsrf() + ";" + "sessionid=" + prefs.getSessionId() + ";" + "ishoutToken=" + prefs.getIshout() + ";");
        request.addRequestHeader("X-CSRFToken", prefs.getCsrf());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        request.setDestinationUri(uri1);
        return getDownloadManager().enqueue(request);

    }

    /**
     * key is the file name, both searched among download URIs and used under the storage
     * directory. name is appended as is to AppUtils.apiV2Url: key "a.pdf" with name "files/a.pdf"
     * downloads apiV2Url + "files/a.pdf" into storage/a.pdf.
     */
    private static void ensureDownloaded(String key, String name) {
        long downloadID = findIdByUri(key);
        String url = AppUtils.apiV2Url + name;
        String storage = Axonator.getStorageDirectory();
        File fileDownloaded = new File(storage, key);

        Uri uri = Uri.parse(url);

        // Enqueue when neither an entry nor the file exists. The else branch also runs when there
        // is no entry but the file exists; getDownloadInfo(-1) then gives status 0, so only the
        // last log line is reached.
        if (downloadID == -1 && !fileDownloaded.exists()) {
            Logger.debug("FileDownloaderH", "(Download Not found and File Not Found) Starting Download");
            enqueueDownload(uri, Axonator.getStorageDirectory(), key);
        } else {
            DownloadInfo downloadInfo1 = DownloadHelper.getDownloadInfo(downloadID);
            // A successful entry whose file is missing is removed first, so later lookups by key
            // no longer find it, and then a fresh download is enqueued.
            if (downloadInfo1.status == DownloadManager.STATUS_SUCCESSFUL && !fileDownloaded.exists()) {
                Logger.debug("FileDownloaderH", "(Download found with=SUCCESS and File Not Found) Starting Download");
                DownloadHelper.removeDownload(downloadID);
                DownloadHelper.enqueueDownload(uri, storage, key);
            } else if (fileDownloaded.exists() && downloadInfo1.status == DownloadManager.STATUS_RUNNING) {
                Logger.debug("FileDownloaderH", "(Download found and File Found) Query existing download");
            } else {
                Logger.debug("FileDownloaderH", "Query existing download");
            }
        }

        // From here the method only logs. It re-reads the entry for the downloadID found at the
        // start, not any id enqueued above.
        DownloadInfo downloadInfo = DownloadHelper.getDownloadInfo(downloadID);

        if (downloadID == -1 && fileDownloaded.exists()) {
            Logger.debug("FileDownloaderH", "(Download NOT found and File Found) hide overlay");
        } else if (downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL && fileDownloaded.exists()) {
            Logger.debug("FileDownloaderH", "(Download found with=SUCCESS and File Found) hide overlay and notify complete");
        } else {
            Logger.debug("FileDownloaderH", "Download Running");
        }

    }

    /**
     * Each string gives its file name as key and is passed whole as name, so it must be the part
     * of the URL that follows apiV2Url. A null list does nothing.
     */
    public static void ensureAllDownloaded(List<String> urls) {
        if (urls == null) return;
        for (String url : urls) {
            String fileName = new File(url).getName();
            ensureDownloaded(fileName, url);
        }
    }

    /**
     * Keys are file names and values are the paths appended to apiV2Url. The whole pass holds the
     * class lock, which findIdByUri and getDownloadInfo take again.
     */
    public static synchronized void ensureDownloadedFromMap(Map<String, String> map) {
        for (String key : map.keySet()) {
            String url = map.get(key);
            ensureDownloaded(key, url);
        }
    }

    private static DownloadManager getDownloadManager() {
        return (DownloadManager) Axonator.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
