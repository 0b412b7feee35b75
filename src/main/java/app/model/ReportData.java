/*
 * Holds one batch of report results: Record entries, AppLink entries built from JSON objects, and
 * a hasMore flag. Both lists are stored and returned by reference and stay null until their
 * setters are called.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class ReportData {

    private List<Record> records;
    private List<AppLink> links;
    /**
     * Starts false until setHasMore is called.
     */
    private boolean hasMore;

    public List<AppLink> getLinks() {
        return links;
    }

    public List<Record> getRecords() {
        return records;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLinks(List<AppLink> links) {
        this.links = links;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }

    public static class AppLink {

        private int appId;
        private int assignedId;
        private int openCount;
        private int formId;

        /**
         * Each key is read with optInt, so a missing key or one that cannot be read as a number
         * gives 0. A null argument leaves all three ids and the count at 0.
         */
        public AppLink(JSONObject data){
            if(data != null){
                setAppId(data.optInt("app_id"));
                setFormId(data.optInt("fid"));
                setAssignedId(data.optInt("afid"));
                setOpenCount(data.optInt("aoc"));
            }
        }

        public int getAppId() {
            return appId;
        }

        public int getAssignedId() {
            return assignedId;
        }

        public int getOpenCount() {
            return openCount;
        }

        public int getFormId() {
            return formId;
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public void setAssignedId(int assignedId) {
            this.assignedId = assignedId;
        }

        public void setOpenCount(int openCount) {
            this.openCount = openCount;
        }

        public void setFormId(int formId) {
            this.formId = formId;
        }
    }

}
