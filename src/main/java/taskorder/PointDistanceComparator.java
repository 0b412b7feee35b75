/*
 * Orders form records by straight-line distance from one reference point, nearest first. The point
 * is read from LocationPrefs once, when the comparator is built, so a later change to the stored
 * position only affects comparators created afterwards.
 */
package taskorder;

import android.location.Location;
import android.location.LocationManager;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.LocationPrefs;

import java.util.Comparator;

import app.model.FormRecord;

public class PointDistanceComparator implements Comparator<FormRecord> {

    private Location centroidLocation;

    public PointDistanceComparator() {
        super();

        LocationPrefs settings = new LocationPrefs(Axonator.getContext());
        centroidLocation = new Location(LocationManager.GPS_PROVIDER);
        centroidLocation.setLatitude(settings.getLatitude());
        centroidLocation.setLongitude(settings.getLongitude());
    }

    @Override
    public int compare(FormRecord lhs, FormRecord rhs) {

        Location start = new Location(LocationManager.GPS_PROVIDER);
        Location end = new Location(LocationManager.GPS_PROVIDER);

        start.setLatitude(lhs.getLatitude());
        start.setLongitude(lhs.getLongitude());

        end.setLatitude(rhs.getLatitude());
        end.setLongitude(rhs.getLongitude());

        // distanceTo gives meters. For example, 80 m against 120 m makes Float.compare return a
        // negative value, so the first record sorts earlier; Float.compare also keeps a total
        // order when a distance is NaN.
        int comparison = Float.compare(centroidLocation.distanceTo(start), centroidLocation.distanceTo(end));

        // Only records at exactly the same distance compare equal.
        return comparison;
    }

}
