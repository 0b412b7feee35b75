/*
 * Turns a JSON alert string into an AlertInfo, with the caller supplying the type.
 */
package app.alert;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertParser {
    public static AlertData parse(String jsonInfo, int alertType) {
        // Empty input returns null, so callers must handle a missing alert.
        if (jsonInfo.equals("")) {
            return null;
        }
        AlertData alertInfo = null;

        try {
            JSONObject object = new JSONObject(jsonInfo);
            // optString gives an empty string for any missing key.
            alertInfo = new AlertInfo(object.optString("t"),
                    object.optString("pt"),
                    object.optString("m"),
                    alertType,
                    object.optString("tp"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON still yields an alert: title Error, the raw input in the message, and
            // action key warning.
            alertInfo = new AlertInfo("Error", "Error format mismatch, please contact support team. \n Details: " + jsonInfo, alertType, "warning");
        }
        return alertInfo;
    }
}
