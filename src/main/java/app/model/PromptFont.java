/*
 * Parses a prompt font style and size from JSON. It keeps "n" and 0 when a key is absent or the
 * string does not parse.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptFont implements Serializable {

    private String style = "n";
    private int size = 0;


    public PromptFont(String jsonString){

        // An empty starting object means that a parse failure, such as on the empty string
        // AppSettings passes, still leaves the defaults below in effect.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        style = jsonObject.optString("style", "n");
        size = jsonObject.optInt("size", 0);


    }

    public int getSize() {
        return size;
    }

    public String getStyle() {
        return style;
    }
}
