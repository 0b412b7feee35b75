/*
 * Holds one measurement reading parsed from a JSON object string: an error code, the measured
 * value as text, an in-spec flag and an error description.
 */
package app.form;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class MeasurementResult {
    public int errorCode;
    public String measValue;
    public boolean inSpec;
    public String errorDesc;

    public MeasurementResult(String value) {
        try {
            // Text that isn't a JSON object skips parsing, leaving errorCode 0, inSpec false and
            // both strings null.
            if (AppUtils2.isJsonObject(value)) {
                JSONObject measureResultObject = null;
                measureResultObject = new JSONObject(value);
                // Missing keys give 0, "", false and "". Example:
                // {"error_code":2,"meas_value":"4.1","inSpec_flag":true} gives 2, "4.1", true and
                // an empty description.
                setErrorCode(measureResultObject.optInt("error_code"));
                setMeasValue(measureResultObject.optString("meas_value", ""));
                setInSpec(measureResultObject.optBoolean("inSpec_flag"));
                setErrorDesc(measureResultObject.optString("error_desc", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMeasValue() {
        return measValue;
    }

    public boolean isInSpec() {
        return inSpec;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public void setInSpec(boolean inSpec) {
        this.inSpec = inSpec;
    }

    public void setMeasValue(String measValue) {
        this.measValue = measValue;
    }
}
