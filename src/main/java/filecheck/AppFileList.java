/*
 * Carries a list of file names and the id of the app they belong to; both are set through setters.
 */
package filecheck;

import java.util.List;

public class AppFileList {

    private List<String> files;

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
