/*
 * Starts and stops background location tracking and publishes positions. startTracking records the
 * flag and app id in tracking prefs, then starts the service and the reporter; stopTracking stops
 * the reporter, clears the prefs and stops the service. The record that buildPayload makes is what
 * saveToFirebase writes to the realtime database.
 */
package livetracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.prefs.LocTrackPrefs;
import app.prefs.PrefsBase;

import app.tracking.TrackingReporter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrackingUtils {
    public static Map<String, Object> buildPayload(long appId, Location location, long userId){
        Map<String, Object> record = new HashMap<>();
        // With a null location the record still carries user id, app id and timestamp, only
        // without lat, long and speed.
        if(location != null){
            record.put("lat", location.getLatitude());
            record.put("long", location.getLongitude());
            record.put("speed", location.getSpeed());
        }
        record.put("user_id", userId);
        record.put("app_id", appId);
        // Milliseconds since the epoch, from the device clock when the payload is built.
        record.put("created", new Date().getTime());

        return record;
    }

    public static void startTracking(Context context, long appId){
        LocTrackPrefs prefs = new LocTrackPrefs(context);
        prefs.setLocTracking(true);
        prefs.setTrackAppId(appId);

        Intent intent = new Intent(context,
                com.zalretix.location.LocationTrackingService.class);
        context.startService(intent);
        TrackingReporter.getInstance().startLocationTracking();
    }

    public static void stopTracking(Context context){
        PrefsBase prefs = new LocTrackPrefs(context);
        TrackingReporter.getInstance().stopLocationTracking();

        prefs.clear();

        Intent intent = new Intent(context,
                com.zalretix.location.LocationTrackingService.class);
        context.stopService(intent);
    }

    public static void  saveToFirebase(Map<String, Object> record){
        // The default database is the one the app's Firebase configuration names; an empty URL
        // is refused at run time.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // Writes to <app_id>/live/<user_id> with setValue, which replaces what was there, so each
        // user keeps only the latest record. A missing key becomes the text "null" in the path.
        ref.child("" + record.get("app_id"))
                .child("live")
                .child("" + record.get("user_id"))
                .setValue(record);
    }
}
