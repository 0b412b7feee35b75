/*
 * Serializes RouteItem objects to JSON with the keys FavoriteWithLocationJsonParser reads: fot,
 * fost, foid, pic and fos for title, code, name, path and note. A nested loc object holds latitude
 * and longitude. toJsonArray runs toJson on each list item in order.
 */
package app.mapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.input.RouteItem;

public class FavoriteWithLocationJsonWriter {


    public JSONArray toJsonArray(List<RouteItem> items){

        JSONArray jsonArray = new JSONArray();

        // A null list gives an empty array.
        if(items == null) return jsonArray;

        for(RouteItem routeItem : items){
            JSONObject jsonObject = this.toJson(routeItem);
            if(jsonObject != null){
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * putOpt leaves null fields out. If a JSONException is thrown, it is printed and the object is
     * returned with only the keys put before it.
     */
    public JSONObject toJson(RouteItem item){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("fot", item.getTitle());
            jsonObject.putOpt("fost", item.getCode());
            jsonObject.putOpt("foid", item.getName());
            jsonObject.putOpt("pic", item.getPath());
            jsonObject.putOpt("fos", item.getNote());
            JSONObject json = new JSONObject();
            RouteItem.Coordinates coordinates = item.getCoordinates();
            // The full latitude key is what makes the parser choose this key style over lat/long.
            json.putOpt("latitude", coordinates.getLatitude());
            json.putOpt("longitude", coordinates.getLongitude());
            jsonObject.putOpt("loc", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
