/*
 * Orders task records by distance from the position stored in LocationPrefs, which is read once at
 * construction. A record's heading is read as latitude and its altitude as longitude, which
 * matches how WebTaskRepository.parseTaskList stores a task's coordinates.
 */
package taskorder;

import android.location.Location;
import android.location.LocationManager;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.LocationPrefs;

import java.util.Comparator;

import app.model.Record;

public class TaskDistanceComparator implements Comparator<Record> {

    private Location centroidLocation;

    public TaskDistanceComparator() {
        super();

        LocationPrefs settings = new LocationPrefs(Axonator.getContext());
        centroidLocation = new Location(LocationManager.GPS_PROVIDER);
        centroidLocation.setLatitude(settings.getLatitude());
        centroidLocation.setLongitude(settings.getLongitude());
    }

    @Override
    public int compare(Record lhs, Record rhs) {

        Location start = new Location(LocationManager.GPS_PROVIDER);
        Location end = new Location(LocationManager.GPS_PROVIDER);

        start.setLatitude(lhs.getHeading());
        start.setLongitude(lhs.getAltitude());

        end.setLatitude(rhs.getHeading());
        end.setLongitude(rhs.getAltitude());

        // distanceTo returns a float, and casting the first operand makes the subtraction double.
        // For 120 m against 80 m the difference is 40.0, so Double.compare returns 1 and lhs sorts
        // after rhs.
        double comparison = (double) centroidLocation.distanceTo(start) - centroidLocation.distanceTo(end);

        // Only the sign of the difference is used, so nearer tasks come first.
        return Double.compare(comparison, 0.0);
    }

}
