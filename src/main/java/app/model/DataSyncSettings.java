/*
 * Parses a sync-settings JSON string into flags. Absent keys give syncEnabled true,
 * disableDataSync false and deleteOnSync true.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncSettings implements Serializable {

    private boolean syncEnabled = false;
    private boolean disableDataSync;
    private boolean deleteOnSync;

    /**
     * Malformed JSON is logged and the empty object stays in place, so every flag takes its
     * default.
     */
    public DataSyncSettings(String subedInfoSyncJson) {
        JSONObject obj = new JSONObject();
        try {
            obj = new JSONObject(subedInfoSyncJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Inverted: "dofa" true disables sync, and an absent key leaves sync enabled.
        syncEnabled = !obj.optBoolean("dofa", false);
        disableDataSync = obj.optBoolean("disable_data_sync", false);
        deleteOnSync = obj.optBoolean("data_delete_on_sync", true);
    }

    public boolean getDeleteOnSync() {
        return deleteOnSync;
    }

    public boolean getDisableDataSync() {
        return disableDataSync;
    }

}
