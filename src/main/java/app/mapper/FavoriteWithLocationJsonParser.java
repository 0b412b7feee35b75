/*
 * Reads favorite entries that carry a location from JSON into RouteItem objects. The fot, fost,
 * foid, pic and fos keys fill title, code, name, path and note, and an optional loc object fills
 * the item's coordinates. parseFavorites applies parseFavorite to each array element and keeps the
 * non-null results.
 */
package app.mapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.input.RouteItem;

public class FavoriteWithLocationJsonParser {


    public RouteItem parseFavorite(JSONObject jsonObject){
        // Null input returns null so that parseFavorites skips it; this includes array entries
        // that are not JSON objects.
        if(jsonObject == null) return null;
        RouteItem item = new RouteItem();

        String title = jsonObject.optString("fot");
        String url = jsonObject.optString("fost");
        String name = jsonObject.optString("foid");
        String thumbnail = jsonObject.optString("pic");
        String note = jsonObject.optString("fos");
        item.setTitle(title);
        item.setCode(url);
        item.setName(name);
        item.setPath(thumbnail);
        item.setNote(note);

        JSONObject loc = jsonObject.optJSONObject("loc");

        // The item's own Coordinates object is updated and set back on the item; when loc is
        // absent, the coordinates keep whatever RouteItem starts with.
        RouteItem.Coordinates coordinates = item.getCoordinates();
        if(loc != null) {

            // Two key styles are accepted: latitude/longitude as written by
            // FavoriteWithLocationJsonWriter and PlaceJsonWriter, or lat/long as written by
            // FavoriteJsonWriter. The choice rests only on whether latitude is present, and a
            // missing coordinate becomes NaN through optDouble.
            if (loc.has("latitude")) {
                coordinates.setLatitude(loc.optDouble("latitude"));
                coordinates.setLongitude(loc.optDouble("longitude"));
            } else {
                coordinates.setLatitude(loc.optDouble("lat"));
                coordinates.setLongitude(loc.optDouble("long"));
            }
        }
        item.setCoordinates(coordinates);

        return item;
    }

    public List<RouteItem> parseFavorites(JSONArray jsonArray){
        List<RouteItem> items = new ArrayList<>();

        if(jsonArray == null) return items;

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.optJSONObject(i);
            RouteItem item = this.parseFavorite(jsonObject);
            if(item != null){
                items.add(item);
            }
        }
        return items;
    }


}
