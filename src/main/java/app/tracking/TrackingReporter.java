/*
 * Reports app events as small type/UUID maps attached to a location payload: asset and task
 * submits, and tracking start and stop. Each public method builds its map and calls send. send
 * reads the preferences and session afresh each time and posts only while location tracking is on.
 * One shared instance is created on the first getInstance call.
 */
package app.tracking;

import android.location.Location;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.LocationPrefs;
import app.prefs.LocTrackPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model.UserSession;

import livetracking.TrackingUtils;

public class TrackingReporter {

    private static TrackingReporter instance;

    private ArrayList<Object> pendingEvents = new ArrayList<>();

    public static TrackingReporter getInstance() {
        if(instance == null) {
            instance = new TrackingReporter();
        }
        return instance;
    }

    private void send(Map<String, String> data) {
        LocTrackPrefs locTrackPrefs = new LocTrackPrefs(Axonator.getContext());
        LocationPrefs locationPrefs = new LocationPrefs(Axonator.getContext());
        // Events are dropped without notice when tracking is off or when the tracking app id or
        // user id is still 0.
        if(locTrackPrefs.isLocTracking()) {
            long tracking_app_id = locTrackPrefs.getTrackAppId();
            UserSession mUserSession = UserSession.getInstance(Axonator.getContext());
            if(tracking_app_id != 0 && mUserSession.getUserId() != 0) {
                // Uses an empty provider name; the position is the last one stored in
                // LocationPrefs, not a fresh fix.
                Location location = new Location("");
                location.setLatitude(locationPrefs.getLatitude());
                location.setLongitude(locationPrefs.getLongitude());
                Map<String, Object> map = TrackingUtils.buildPayload(tracking_app_id, location, mUserSession.getUserId());
                // The event map travels under "state" in the payload built by TrackingUtils.
                map.put("state", data);
                TrackingUtils.saveToFirebase(map);
            }
        }
    }


    public void submitAsset(String UUID) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "asset_submit");
        data.put("UUID", UUID);
        send(data);
    }

    public void submitTask(String UUID) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "task_submit");
        data.put("UUID", UUID);
        send(data);
    }

    public void startLocationTracking() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "loc_track_start");
        send(data);
    }

    public void stopLocationTracking() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "loc_track_stop");
        send(data);
    }
}
