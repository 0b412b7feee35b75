/*
 * Models a GPS capture widget whose value is a JSON array of captured entries, read differently by
 * capture mode. The constructor stores the capture type and seeds location from the initial value,
 * and getLocation re-parses the current value on each call. In manual mode the display text counts
 * the entries, cached in shapeCount; other modes show coordinates from LocationJson.parseLocation.
 * getSavedIds turns the last marker entry into an HTML img tag that points at a static map image.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import livetracking.LocationJson;
import org.jsoup.parser.Tag;
import app.validation2.SubmitRequiredValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsWidget extends Widget {
    private Coordinates location;
    private String captureType;
    private String prefix;
    private String suffix;
    private String hint;
    private String label;
    /**
     * Zero means not yet counted. getValueOrDefault fills it from the value, and isValueEmpty
     * reads it outside on-tap mode.
     */
    private int shapeCount;

    public GpsWidget(JSONObject jsonObject) {
        super(jsonObject);
        setCaptureType(jsonObject.optString("capture_type"));
        this.converter = new SubmitRequiredValidator();
        Coordinates coordinates = new Coordinates(jsonObject.optString("value"));
        this.setLocation(coordinates);
    }

    public Coordinates getLocation() {
        // Rebuilds the coordinates from the current value on every call, so anything stored by
        // setLocation is replaced here.
        this.setLocation(new Coordinates(getValue()));
        return location;
    }

    @Override
    public boolean isValueEmpty() {
        // On-tap mode checks the stored JSON array directly, and an unparseable value counts as
        // empty. Other modes rely on shapeCount, which stays 0 until getValueOrDefault has
        // counted.
        if(getCaptureMode().equals(CaptureMode.ON_TAP)) {
            try {
                return new JSONArray(getValue()).length() == 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return shapeCount <= 0;
        }
    }

    @Override
    public String getValueOrDefault(boolean printOptimized) {
        // Once shapeCount is nonzero it is not recounted here unless setShapeCount changes it. A
        // three-element array gives "3 shapes captured" and one element gives the singular form.
        // Zero elements or a parse failure give an empty string.
        if (CaptureMode.MANUAL.value.equals(captureType)) {
            if (this.shapeCount == 0) {
                try {
                    int shapeCount = new JSONArray(getValue()).length();
                    this.setShapeCount(shapeCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (this.shapeCount == 1) {
                return this.shapeCount + " shape captured";
            }else if (this.shapeCount >= 2) {
                return this.shapeCount + " shapes captured";
                } else {
                return "";
            }
        } else {
            Coordinates coordinates = LocationJson.parseLocation(getValue());
            if (coordinates != null) {
                return "Latitude:"+coordinates.getLatitude() + "\n"+"Longitude:"+coordinates.getLongitude();
            } else {
                return "Tap here";
            }
        }
    }

    @Override
    public String getSavedIds() {
        // Each entry of type marker supplies the first point of its value array, and later markers
        // overwrite earlier ones, so the last one wins. Entries that fail to parse are logged and
        // skipped; if there is no marker, the coordinates keep the Coordinates defaults.
        Coordinates location = new Coordinates();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(this.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonArray!=null && jsonArray.length()>0) {
            for (int i=0; i<jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object.getString("type").equals("marker")) {
                        location.setLatitude(object.getJSONArray("value").getJSONObject(0).getDouble("lat"));
                        location.setLongitude(object.getJSONArray("value").getJSONObject(0).getDouble("long"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return "No location data entered!";
        }
        String latlon = location.getLatitude() + "," + location.getLongitude();
        // The same lat,lon pair is both the map center and the position of a red marker. %7C is
        // the URL-encoded separator between the marker style and its location.
        String myString1 = "https://maps.googleapis.com/maps/api/staticmap?"
                +"center="+latlon
                +"&zoom=13"
                +"&size=800x200"
                +"&markers=color:red%7C"+latlon
                +"&key="+"YOUR_API_KEY"
                +"&scale=2";
        Attributes htmlAttributes = new Attributes();
        htmlAttributes.put("class","img-reposnsive");
        htmlAttributes.put("src", myString1);
        htmlAttributes.put("width","100%");
        htmlAttributes.put("height","100%");
        // jsoup renders the element as an HTML img string, which becomes the saved text.
        return new Element(Tag.valueOf("img"), "", htmlAttributes).toString();
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptWidgetCaptureGPS;
    }

    @Override
    public int getTypeNameResourceId(boolean printOptimized) {
        return 3;
    }

    @Override
    public String getMode() {
        return this.getCaptureMode().value;
    }

    public CaptureMode getCaptureMode() {
        return CaptureMode.fromValue(captureType);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getHint() {
        return hint;
    }

    public String getLabel() {
        return label;
    }

    public void setLocation(Coordinates location) {
        this.location = location;
    }
    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }
    public void setShapeCount(int shapeCount) {
        this.shapeCount = shapeCount;
    }

    public void setPrefix(String prefix) { this.prefix = prefix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public void setHint(String hint) { this.hint = hint; }
    public void setLabel(String label) { this.label = label; }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_capturegpslocation;
    }

    public enum CaptureMode {
        MANUAL("manual"),
        ON_TAP("ontap"),
        ON_SUBMIT("onsubmit");

        public String value;
        CaptureMode(String val) {
            this.value = val;
        }
        public static CaptureMode fromValue(String val) {
            // Unknown strings map to MANUAL, including the empty string that optString returns for
            // a missing capture_type. A null string makes the switch throw NullPointerException.
            switch (val) {
                case "ontap": return ON_TAP;
                case "onsubmit": return ON_SUBMIT;
                case "manual": return MANUAL;
                default: return MANUAL;
            }
        }
    };
}
