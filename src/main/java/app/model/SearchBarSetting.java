/*
 * Parses four search-bar visibility flags from JSON. If the string does not parse, all four take
 * their defaults.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBarSetting implements Serializable {

    /**
     * Package-private; only the two barcode flags have getters, so the face flags can be read only
     * from within this package.
     */
    boolean assetBarCodeVisible;
    boolean taskBarCodeVisible;
    boolean assetFaceVisible;
    boolean taskFaceVisible;

    public SearchBarSetting(String jsonString) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The barcode flags default to true and the face flags to false, both when a key is
        // missing and when parsing fails.
        assetBarCodeVisible = jsonObject.optBoolean("isAssetBarCodeVisible", true);
        taskBarCodeVisible = jsonObject.optBoolean("isTaskBarCodeVisible", true);
        assetFaceVisible = jsonObject.optBoolean("isAssetFaceVisible", false);
        taskFaceVisible = jsonObject.optBoolean("isTaskFaceVisible", false);
    }

    public boolean isAssetBarCodeVisible() {
        return assetBarCodeVisible;
    }

    public boolean isTaskBarCodeVisible() {
        return taskBarCodeVisible;
    }
}
