/*
 * Mutable holder for one app's listing data: name, version number and name, creation fields,
 * icons, share link, ownership, contact, rank, form count, last sync and a state code. It has no
 * constructor logic and no validation, so any field not set reads as null for strings and 0 for
 * numbers. Each getter returns its own field and each setter replaces only its own field, so no
 * two fields are kept in step.
 */
package app.model;

public class AppRecord {

    private String appName;

    private int version;

    /**
     * The creation time is held in two independent forms, a string here and a long below; setting
     * one never updates the other, so a caller that needs both must set both.
     */
    private String createdAt;
    private long timestamp;

    private int formCount;

    /**
     * Stored as the given string, with no parsing, so its format is whatever the caller supplied.
     */
    private String lastSync;

    private String description;

    private int rank;

    private String shareUrl;

    private String iconUrl;

    private String versionName;

    private String icon;

    private String category;

    private String owner;

    private String createdBy;

    private String contactEmail;

    /**
     * Plain int code with no checked range; an unset record reads 0.
     */
    private int state;

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public int getRank() {
        return rank;
    }

    public int getFormCount() {
        return formCount;
    }

    public String getLastSync() {
        return lastSync;
    }


    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAppName() {
        return appName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getOwner() {
        return owner;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public int getState() {
        return state;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFormCount(int formCount) {
        this.formCount = formCount;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
