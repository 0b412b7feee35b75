/*
 * Parses help-panel settings, an alignment string and a height, from JSON. It keeps "t" and 0 when
 * a key is absent or the string does not parse.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Help Setting Json Model.
 */

public class HelpSetting implements Serializable {

    private String align = "t";
    private int height = 0;


    public HelpSetting(String jsonString){



        // Starts from an empty object so that a failed parse, including the empty string
        // AppSettings passes, leaves the opt calls returning their defaults.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        align = jsonObject.optString("align", "t");
        height = jsonObject.optInt("height", 0);


    }

    public String getAlign() {
        return align;
    }

    public int getHeight() {
        return height;
    }

}
