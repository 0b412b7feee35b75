/*
 * Holder for one DownloadManager row's title, source URI, percent progress, status and reason.
 */
package app.download;

public class DownloadInfo {
    public String title;
    public String uri;
    public int progress;
    public int status;
    public int reason;
}
