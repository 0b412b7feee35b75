/*
 * Tags each entry of a JSON list, held as this field's value, with whether the stored location
 * falls inside one of that entry's geofences. markInsideGeofences parses the value and builds a
 * fence through the shared factory for each element of every entry's "geofence" array. It tests
 * the saved latitude and longitude against each fence, writes an "inside" key into the entry and
 * stores the rewritten list back through setValue. The constructor only reads an optional
 * which_object setting; the other members give the prompt, icon and type number.
 */
package app.form;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.google.android.gms.maps.model.LatLng;

import app.prefs.LocationPrefs;
import geofence.Geofence;
import geofence.GeofenceFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceWidget extends Widget {
    String whichObject;

    public GeofenceWidget(JSONObject json) {
        super(json);
        try {
            if (json.has("which_object")) {
                setWhichObject(json.getString("which_object"));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * An empty value leaves everything untouched. A value that does not parse as an array leaves
     * an empty list, so the loop runs zero times and "[]" is what setValue receives.
     */
    public void markInsideGeofences() {
        String value = getValue();
        if (!value.equals("")) {
            LocationPrefs locationPrefs = new LocationPrefs(Axonator.getContext());
            // The location preferences are read once, and the same point is reused for every entry
            // and every fence.
            LatLng panic = new LatLng(locationPrefs.getLatitude(), locationPrefs.getLongitude());
            JSONArray jsonList = new JSONArray();
            try {
                jsonList = new JSONArray(value);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // If an element is not an object, the empty placeholder is used instead. Its
                    // "geofence" reads as empty text, parsing that throws, and the entry gets no
                    // "inside" key.
                    jsonObject = jsonList.getJSONObject(i);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                    String geofence = jsonObject.optString("geofence");
                    JSONArray geoArray = null;
                    try {
                        geoArray = new JSONArray(geofence);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (geoArray != null) {
                        boolean result = false;
                        boolean isExist = false;
                        // stop at the first fence that contains the current location
                        for (int j = 0; j < geoArray.length(); j++) {
                            try {
                                JSONObject fenceJson = geoArray.getJSONObject(j);
                                Geofence fence = GeofenceFactory.getInstance().setJson(fenceJson).build();
                                if (result || fence.contains(panic)) {
                                    result = true;
                                } else {
                                    result = false;
                                }

                                if (result) {
                                    // isExist is true when the containing fence's isUnset returns
                                    // false for the point. Only then is the stored flag "-"
                                    // instead of a boolean.
                                    isExist = !fence.isUnset(panic);
                                    break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // Outcomes per entry: no fence contains the point, or the array is
                            // empty, gives false. A containing fence whose isUnset is true gives
                            // true; one whose isUnset is false gives "-". A fence that throws
                            // while being built or tested is skipped, and the next one is tried.
                            jsonObject.put("inside", isExist? "-" : result);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
            }
            // Each item was tagged in place, so the whole array is stored back once.
            setValue(jsonList.toString());
        }
    }

    @Override
    public int getPromptResourceId() {
        return R.string.geofence_default_text;
    }

    @Override
    public int getTypeNameResourceId(boolean isV1) {
        return 25;
    }

    public String getWhichObject() {
        return whichObject;
    }

    public void setWhichObject(String whichObject) {
        this.whichObject = whichObject;
    }
    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_applygeofence;
    }
}
