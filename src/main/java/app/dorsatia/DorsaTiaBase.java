package app.dorsatia;

/**
 * Fields common to every host log entry. DorsaTiaFactory copies them into the AppRecord, for
 * example accountId into version and appId into versionName.
 */
public abstract class DorsaTiaBase {

    private int accountId; // Account id
    private String appId;  // Application id
    private int appVersionId; // Application version id
    private String appVersion; // Application version
    private String accountName; // Account name
    private int versionStatus; // Application version status

    public int getVersionStatus() {
        return versionStatus;
    }

    public int getAppVersionId() {
        return appVersionId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setVersionStatus(int versionStatus) {
        this.versionStatus = versionStatus;
    }

    public void setAppVersionId(int appVersionId) {
        this.appVersionId = appVersionId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
