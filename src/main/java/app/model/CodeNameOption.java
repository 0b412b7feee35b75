/*
 * Code and name pair with an enabled flag. toJson writes out only the code and the name.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeNameOption implements Serializable {

    private String code;
    private String name;
    private boolean enabled = false;

    /**
     * putOpt skips null values, so an unset code or name leaves its key out of the object. The
     * enabled flag is never written.
     */
    public JSONObject toJson(){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("code", getCode());
            jsonObject.putOpt("name", getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
