/*
 * Reads favorite entries from JSON into FileItem objects, mapping the fot, fost, foid and pic keys
 * to title, url, name and path. parseFavorites walks an array and keeps each non-null result in
 * order.
 */
package app.mapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.input.FileItem;

public class FavoriteJsonParser {

    public FileItem parseFavorite(JSONObject jsonObject){

        // Unlike CategoryJsonParser, a null object returns null, which parseFavorites filters out.
        // Array entries that are not JSON objects are skipped this way.
        if(jsonObject == null) return null;

        FileItem item = new FileItem();
        // Missing keys become empty strings through optString rather than null.
        String title = jsonObject.optString("fot");
        String url = jsonObject.optString("fost");
        String name = jsonObject.optString("foid");
        String thumbnail = jsonObject.optString("pic");

        item.setTitle(title);
        item.setUrl(url);
        item.setName(name);
        item.setPath(thumbnail);

        return item;
    }

    public List<FileItem> parseFavorites(JSONArray jsonArray){
        List<FileItem> items = new ArrayList<>();

        if(jsonArray == null) return items;

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.optJSONObject(i);

            FileItem item = this.parseFavorite(jsonObject);

            if(item != null){
                items.add(item);
            }

        }
        return items;
    }

}
