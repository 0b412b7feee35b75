/*
 * Serializes FileItem objects to JSON using the fot, fost, foid and pic keys that
 * FavoriteJsonParser reads, plus a nested loc object holding the item's metrics as lat and long.
 * toJsonArray converts each list element with toJson and appends the results in list order.
 */
package app.mapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.input.FileItem;

public class FavoriteJsonWriter {

    public JSONArray toJsonArray(List<FileItem> items){

        JSONArray jsonArray = new JSONArray();

        // A null list gives an empty array.
        if(items == null) return jsonArray;

        for(FileItem item : items){
            JSONObject jsonObject = this.toJson(item);
            if(jsonObject != null){
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * toJson always returns an object, so the null check in toJsonArray never drops one. On a
     * JSONException, the keys written before the failure are kept.
     */
    public JSONObject toJson(FileItem item){
        JSONObject jsonObject = new JSONObject();

        try {
            // putOpt skips a key whose value is null, so a null title simply leaves fot out of the
            // object.
            jsonObject.putOpt("fot", item.getTitle());
            jsonObject.putOpt("fost", item.getUrl());
            jsonObject.putOpt("foid", item.getName());
            jsonObject.putOpt("pic", item.getPath());
            JSONObject json = new JSONObject();
            FileItem.Metrics metrics = item.getMetrics();
            json.putOpt("lat", metrics.getLatitude());
            json.putOpt("long", metrics.getLongitude());
            jsonObject.putOpt("loc", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


}
