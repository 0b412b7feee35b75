/*
 * Robolectric tests of screen location handling and GPS widget text. setUp grants permissions,
 * keeps the shadow location manager, and collects every local SEND_LOCATION_UPDATE broadcast into
 * updates. A resumed ActNotifications must store each fix in LocationPrefs and broadcast only
 * changed positions, while a paused one takes none. GPS off must raise a settings request.
 * GpsWidget must render a valid value as coordinates and anything broken as a prompt.
 */
package livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalretix.Acts.ActNotifications;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import app.form.GpsWidget;
import app.prefs.LocationPrefs;

/**
 * Location as the screens use it: every BaseActivity checks the location settings on resume and
 * takes fused updates, which LocationClient stores and broadcasts; GPS widget values are built and
 * read by LocationJson.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Application ctx;
    private ShadowLocationManager locations;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<Intent> updates = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        // Registered with LocalBroadcastManager, so only in-process local broadcasts of the action
        // are counted.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("com.axonator.actions.SEND_LOCATION_UPDATE"));
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix claims 5 m accuracy and is stamped with the current wall and elapsed clocks.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void deliver(Location location) {
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumedScreenStoresAndBroadcastsEachNewFix() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<ActNotifications> screen = Robolectric.buildActivity(ActNotifications.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        deliver(fix(18.52, 73.85));
        LocationPrefs prefs = new LocationPrefs(ctx);
        assertEquals(18.52, prefs.getLatitude(), 1e-9);
        assertEquals(73.85, prefs.getLongitude(), 1e-9);
        assertEquals(1, updates.size());
        // The fix itself travels in the LOCATION_DATA extra.
        Location sent = updates.get(0).getParcelableExtra("com.axonator.extras.LOCATION_DATA");
        assertEquals(18.52, sent.getLatitude(), 1e-9);

        // the same place again is not news; a move is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        deliver(fix(18.52, 73.85));
        // Same coordinates as before, so no second broadcast.
        assertEquals(1, updates.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        deliver(fix(18.53, 73.86));
        assertEquals(2, updates.size());
        assertEquals(18.53, prefs.getLatitude(), 1e-9);

        // a paused screen takes no updates
        screen.pause();
        // This fix is a new position 91 s later, so only the pause can keep the count at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        deliver(fix(18.60, 73.90));
        assertEquals(2, updates.size());
    }

    @Test
    public void gpsOffOpensTheLocationSettingsFromTheScreen() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActNotifications screen = Robolectric.buildActivity(ActNotifications.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // With GPS off the screen asks through an IntentSender with request code 12. Sending it
        // starts the recorded intent, which must open the location source settings.
        ShadowActivity.IntentSenderRequest ask = shadowOf(screen).getLastIntentSenderRequest();
        assertNotNull(ask);
        assertEquals(12, ask.requestCode);
        ask.send();
        Intent settings = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void gpsWidgetShowsTheCoordinatesOfItsValueAndTapHereOtherwise() throws Exception {
        GpsWidget widget = new GpsWidget(new JSONObject().put("type", "gps"));
        // The value comes from buildLocationArray(18.5, 73.25) and must render as two labelled
        // lines.
        widget.setValue(LocationJson.buildLocationArray(18.5, 73.25).toString());
        assertEquals("Latitude:18.5\nLongitude:73.25", widget.getValueOrDefault(false));

        // Empty text, an empty array, a marker with no points, and non-JSON must all fall back to
        // "Tap here".
        for (String broken : new String[]{"", "[]", "[{\"type\":\"marker\",\"value\":[]}]", "not json"}) {
            widget.setValue(broken);
            assertEquals("Tap here", widget.getValueOrDefault(false));
        }
    }
}
