package app.apps;

import app.model.FormSummary;

/**
 * One app on the home screen: its id, name, icon path, download status (e.g. "failed"), whether
 * the installed version is a test version, and its pending-task badge count.
 */
public class AppTile {

    private int id;
    private String title;
    private String path;
    private String status;
    private boolean testVersion;
    private int badgeCount;

    public static AppTile from(FormSummary summary) {
        AppTile tile = new AppTile();
        tile.id = summary.getId();
        tile.title = summary.getName();
        tile.path = summary.getInfoText();
        tile.status = summary.getStatus();
        tile.testVersion = summary.getAvatarStyle() != null && summary.isAvatarEnabled();
        return tile;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The icon path, relative to the API URL. */
    public String getPath() {
        return path;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTestVersion() {
        return testVersion;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
