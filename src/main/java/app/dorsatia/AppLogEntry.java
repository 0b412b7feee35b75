/*
 * Application log entry; its app name and version form the record owner in DorsaTiaFactory.
 */
package app.dorsatia;

public class AppLogEntry extends DorsaTiaBase {
    private String appName;

    public AppLogEntry() {
        super();
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
