/*
 * Writes FormRecord rows to JSON in the favorite layout. Form type, status, unique id and picture
 * go under fot, fost, foid and pic, and the coordinates go in a nested loc object under latitude
 * and longitude, the form FavoriteWithLocationJsonParser reads. toJsonArray does this for each
 * record in order.
 */
package app.mapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FormRecord;

public class PlaceJsonWriter {

    public JSONArray toJsonArray(List<FormRecord> points){

        JSONArray jsonArray = new JSONArray();

        // A null list yields an empty array.
        if(points == null) return jsonArray;

        for(FormRecord fileItem : points){
            JSONObject jsonObject = this.toJson(fileItem);
            if(jsonObject != null){
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    public JSONObject toJson(FormRecord item){
        JSONObject jsonObject = new JSONObject();

        // putOpt omits null values. A JSONException is printed, and the partly filled object is
        // still returned.
        try {
            jsonObject.putOpt("fot", item.getFormType());
            jsonObject.putOpt("fost", item.getFormStatus());
            jsonObject.putOpt("foid", item.getUniqueId());
            jsonObject.putOpt("pic", item.getPicture());
            JSONObject json = new JSONObject();
            json.putOpt("latitude", item.getLatitude());
            json.putOpt("longitude", item.getLongitude());
            jsonObject.putOpt("loc", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


}
