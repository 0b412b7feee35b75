/*
 * Turns JSON category objects into TimedNote values, copying id into the timestamp and name into
 * the text; parseCategories applies parseCategory to each array element in order.
 */
package app.mapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.input.TimedNote;

public class CategoryJsonParser {

    public TimedNote parseCategory(JSONObject jsonObject){

        TimedNote note = new TimedNote();

        // A null object yields an empty TimedNote rather than null, so the null check in
        // parseCategories never drops an element. Array entries that are not JSON objects become
        // empty notes too.
        if(jsonObject == null) return note;

        // optLong gives 0 when id is missing or not numeric.
        long timestamp = jsonObject.optLong("id");
        String text = jsonObject.optString("name");

        note.setTimestamp(timestamp);
        note.setText(text);

        return note;
    }

    public List<TimedNote> parseCategories(JSONArray jsonArray){
        List<TimedNote> notes = new ArrayList<>();

        if(jsonArray == null) return notes;

        int length = jsonArray.length();

        for (int i = 0; i < length; i++) {

            JSONObject jsonObject = jsonArray.optJSONObject(i);

            TimedNote note = this.parseCategory(jsonObject);

            if(note != null){
                notes.add(note);
            }

        }
        return notes;
    }

}
