/*
 * Parses a latitude and longitude pair from a JSON string; both stay 0 when the string is null or
 * nothing can be read.
 */
package app.form;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coordinates implements Serializable {

   double latitude,longitude;

    public Coordinates(String coordinatesAsJson){
        JSONArray jsonArray = new JSONArray();
        if (coordinatesAsJson !=null){

            try {
                jsonArray = new JSONArray(coordinatesAsJson);
                JSONObject jsonObject =null;

                if(jsonArray.length()>0){
                    jsonObject = jsonArray.getJSONObject(0);
                    // Expected shape: the first array element holds a "value" array whose first
                    // object has lat and long, e.g. [{"value":[{"lat":1.5,"long":2.5}]}] gives 1.5
                    // and 2.5.
                    jsonObject= jsonObject.getJSONArray("value").getJSONObject(0);
                }else{
                    jsonObject = new JSONObject(coordinatesAsJson);
                }
                setLatitude(jsonObject.getDouble("lat"));
                // A missing long leaves latitude already set and longitude at 0.
                setLongitude(jsonObject.getDouble("long"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    public Coordinates() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
