/*
 * Robolectric tests of live tracking from start to stop. setUp grants location permissions and
 * stores a logged-in user in user_prefs. startTracking runs TrackingUtils.startTracking, then
 * builds the service from the intent it recorded. move injects a GPS fix after advancing the
 * looper clock six seconds. Every check reads the database node APP/live/USER through a value
 * listener. The tests cover kept and dropped fixes, start and stop states, GPS off before or
 * during tracking, and a service started with no tracked app.
 */
package livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalretix.location.LocationTrackingService;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import app.prefs.LocTrackPrefs;

/**
 * Live tracking as a form script starts it: TrackingUtils.startTracking keeps the tracked app,
 * starts LocationTrackingService, which filters GPS fixes through its Kalman filter and writes
 * each kept one to the realtime database at {app}/live/{user}.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {

    /**
     * Together these ids form the path read by live(): 77/live/5.
     */
    private static final long APP = 77;
    private static final long USER = 5;

    private Application ctx;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow is kept so tests can toggle providers and inject fixes.
        locations = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        // a logged-in user, as the login stores it
        ctx.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putLong("userid", USER).putBoolean("isLoggedIn", true).commit();
    }

    private Map<String, Object> live() {
        return live(APP);
    }

    /**
     * Attaches a value listener, idles the main looper so the current value arrives, and returns
     * it as a map, or null if none came. Listeners are never removed, so each call adds one more.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> live(long app) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(app + "/live/" + USER)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<String, Object>) value[0];
    }

    /**
     * Takes the next started-service intent and checks that it targets LocationTrackingService. It
     * then runs create and onStartCommand with that intent, because Robolectric only records
     * startService calls.
     */
    private ServiceController<LocationTrackingService> startTracking() {
        TrackingUtils.startTracking(ctx, APP);
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void move(double lat, double lng, float accuracy, float speed) {
        // Advancing the looper six seconds before each fix spaces successive fixes six seconds
        // apart on SystemClock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Idling after injection delivers the fix to the service's listener and lets its database
        // write reach the node.
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackingWritesKeptFixesToTheAppsLiveNodeUntilStopped() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationTrackingService> service = startTracking();

        assertEquals("loc_track_start", ((Map<?, ?>) live().get("state")).get("type"));
        // The service must be in the foreground with notification id 126.
        assertEquals(126, shadowOf(service.get()).getLastForegroundNotificationId());

        move(18.5200, 73.8500, 8, 2);
        Map<String, Object> record = live();
        assertEquals(18.52, ((Number) record.get("lat")).doubleValue(), 1e-9);
        assertEquals(APP, ((Number) record.get("app_id")).longValue());
        assertEquals(true, record.get("gps_status"));

        move(18.5201, 73.8501, 8, 2);
        // A second fix about 15 m on, with 8 m accuracy, is kept and replaces lat.
        assertEquals(18.5201, ((Number) live().get("lat")).doubleValue(), 1e-9);

        TrackingUtils.stopTracking(ctx);
        assertEquals("loc_track_stop", ((Map<?, ?>) live().get("state")).get("type"));
        assertFalse(new LocTrackPrefs(ctx).isLocTracking());
        Intent stopped = shadowOf(ctx).getNextStoppedService();
        assertEquals(LocationTrackingService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // After destroy, no location listener may remain registered.
        assertTrue(shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void kalmanFilterDropsInaccurateFixesAndJumps() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startTracking();

        // a first fix worse than 40 m is not taken: the node still holds the start record
        move(18.5300, 73.8600, 60, 2);
        assertEquals(0.0, ((Number) live().get("lat")).doubleValue(), 0);

        move(18.5200, 73.8500, 8, 2);
        // a jump of ~1 km in a few seconds is GPS noise
        move(18.5300, 73.8600, 8, 2);
        // The second fix is 0.01 degrees away in each axis, only six seconds after the first; lat
        // staying 18.52 shows it was dropped.
        assertEquals(18.52, ((Number) live().get("lat")).doubleValue(), 1e-9);
        // after a later fix worse than 20 m either
        move(18.5201, 73.8501, 30, 2);
        assertEquals(18.52, ((Number) live().get("lat")).doubleValue(), 1e-9);
        // the jump still pulled the filter, which lets fixes back on the track through again
        // at the latest once it restarts after more than three misses
        // (each ~11 m on, walking back along the track)
        double lat = 18.5200;
        // Each step adds 0.0001 degrees of latitude (about 11 m). The loop stops as soon as the
        // stored lat leaves 18.52, or after four fixes.
        for (int i = 0; i < 4 && ((Number) live().get("lat")).doubleValue() == 18.52; i++) {
            lat += 0.0001;
            move(lat, 73.8500, 8, 2);
        }
        // Whichever pass got through, the last latitude sent must now be stored.
        assertEquals(lat, ((Number) live().get("lat")).doubleValue(), 1e-9);
    }

    @Test
    public void gpsTurnedOffWhileTrackingIsReportedAtTheLastFix() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startTracking();
        move(18.5200, 73.8500, 8, 2);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the record must switch gps_status to false while keeping the
        // last lat.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> record = live();
        assertEquals(false, record.get("gps_status"));
        assertEquals(18.52, ((Number) record.get("lat")).doubleValue(), 1e-9);
    }

    @Test
    public void serviceStartedWithoutATrackedAppStopsItself() {
        Intent intent = new Intent(ctx, LocationTrackingService.class);
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);
        // No tracked app was stored through TrackingUtils, so the service must stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void gpsOffWhenTrackingStartsIsReportedAndFixesFollowOnceItIsOn() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startTracking();

        // Even with GPS off from the start, a record must exist, marked gps_status false.
        Map<String, Object> record = live();
        assertNotNull(record);
        assertEquals(false, record.get("gps_status"));

        // once the user turns GPS on, fixes are tracked
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        move(18.5200, 73.8500, 8, 2);
        assertEquals(18.52, ((Number) live().get("lat")).doubleValue(), 1e-9);
        assertEquals(true, live().get("gps_status"));
    }

    @Test
    public void gpsOffWithoutATrackedAppWritesNoRecord() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Intent intent = new Intent(ctx, LocationTrackingService.class);
        Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // App id 0 is read because none was stored; null means nothing was written at 0/live/5.
        assertNull(live(0));
    }
}
