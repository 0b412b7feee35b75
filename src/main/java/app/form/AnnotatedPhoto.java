/*
 * Holds one photo with its annotations, date and coordinates, and converts it to and from JSON.
 * toJson writes mediaType 0, the annotation list, the name under both "image" and "name", and
 * date, lat and long. The JSON constructor reads these back and builds filePath from the storage
 * directory. The id is a fresh random UUID for each instance and is not written to JSON, so
 * equals, which compares ids alone, treats a parsed copy as different from its source. location
 * and annotationLocation are not part of the JSON; they are kept only through Java serialization,
 * as GeoPoint objects.
 */
package app.form;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.annotation.Annotation;

public class AnnotatedPhoto implements Serializable {


    String name, date, filePath;
    double longitude, latitude;
    /**
     * Assigned at construction, so every object gets a new id, including one built from JSON.
     */
    String id = UUID.randomUUID().toString();
    List<Annotation> annotations;
    private GeoPoint location;
    private GeoPoint annotationLocation;
    private String imageName;

    public AnnotatedPhoto() {

    }

    public static List<AnnotatedPhoto> fromJsonArray(JSONArray array) {
        List<AnnotatedPhoto> annotatedPhotos = new ArrayList<>();

        try {
            // An element that is not an object throws out of the loop, and the photos parsed
            // before it are returned. The constructor catches its own key errors, so those do not
            // stop the loop.
            for (int i = 0; i < array.length(); i++) {
                AnnotatedPhoto imageDetail = new AnnotatedPhoto(array.getJSONObject(i));
                annotatedPhotos.add(imageDetail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return annotatedPhotos;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AnnotatedPhoto)) {
            return false;
        }
        AnnotatedPhoto other = (AnnotatedPhoto) obj;
        // Identity rests on id alone; name, path and coordinates are ignored.
        return other.getId().equals(id);
    }

    public JSONObject toJson() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("mediaType", 0);

            jObject.put("annotations", Annotation.listToJson(getAnnotations()));
            jObject.put("image", this.getName());
            jObject.put("name", this.getName());
            jObject.put("date", this.getDate());
            jObject.put("lat", this.getLatitude());
            jObject.put("long", this.getLongitude());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Keys are read in order, and the first missing key stops parsing. For example, a missing
     * "lat" leaves latitude and longitude at 0 and imageName null. date is read when present, so
     * it survives a round trip.
     */
    public AnnotatedPhoto(JSONObject jsonObject) {
        try {
            this.setName(jsonObject.getString("name"));
            this.setDate(jsonObject.optString("date", null));
            // Example: name "a.jpg" gives the storage directory followed by "/a.jpg". A missing
            // name throws on the line above, so this line is never reached with an unread name.
            this.setFilePath(Axonator.getStorageDirectory() + "/" + getName());
            this.setAnnotations(Annotation.listFromJson(jsonObject.getJSONArray("annotations")));
            this.setLatitude(jsonObject.getDouble("lat"));
            this.setLongitude(jsonObject.getDouble("long"));
            // optString gives "" rather than null when "image" is absent, so imageName is null
            // only when parsing stopped earlier.
            this.imageName = jsonObject.optString("image");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAnnotationLocation(float x1, float y1) {
        this.annotationLocation = new GeoPoint(x1, y1);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(float x1, float y1) {
        this.location = new GeoPoint(x1, y1);
    }

    public GeoPoint getLocation() {
        return this.location;
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * A non-static inner class, so each point refers to its enclosing photo. Both are
     * Serializable, so serializing a photo keeps its points.
     */
    public class GeoPoint implements Serializable {
        public float pointX;
        public float pointY;

        public GeoPoint(float pointX, float pointY) {
            this.pointX = pointX;
            this.pointY = pointY;
        }
    }
}
