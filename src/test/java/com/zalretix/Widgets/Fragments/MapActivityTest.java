/*
 * Robolectric test that launches MapActivity for a GPS field in polygon mode and taps three points
 * through the map's registered click listener. It then closes the shape and confirms with the done
 * menu item. Finally it checks the activity result, and the JSON that the form object cache holds
 * under the record uid "rec-1" and widget "gps_1".
 */
package com.zalretix.Widgets.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zalretix.digitalclipboard.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.forms.CacheProvider;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /** The map-tap listener the screen registered on the map (what a tap on the map calls). */
    private static GoogleMap.OnMapClickListener tapTarget(MapActivity screen) throws Exception {
        // Reads the listener from a private GoogleMap field by reflection, because there is no
        // real map view to tap. This ties the test to a field named "onMapClickListener";
        // field.get yields null if the screen never set one.
        Field field = GoogleMap.class.getDeclaredField("onMapClickListener");
        field.setAccessible(true);
        return (GoogleMap.OnMapClickListener) field.get(screen.googleMap);
    }

    @Test
    public void drawnPolygonIsStoredForTheGpsFieldAndCounted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("com.axonator.extras.OBJECT_UID", "rec-1")
                .putExtra("com.axonator.extras.WIDGET_IDENTIFIER", "gps_1")
                .putExtra("com.axonator.extras.IS_MODIFY", true)
                .putExtra("com.axonator.extras.IS_SHOW_POINT", "0")
                .putExtra("com.axonator.extras.IS_SHOW_POLYGON", "1")
                .putExtra("com.axonator.extras.IS_SHOW_POLYLINE", "0")
                .putExtra("com.axonator.extras.TITLE", "Site boundary");
        // setup() runs create, start and resume. Idling the main looper afterwards runs posted
        // work, after which googleMap must be set.
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.googleMap);

        GoogleMap.OnMapClickListener map = tapTarget(screen);
        // The three taps form a right-angled triangle: (51.50,-0.12), (51.51,-0.12),
        // (51.51,-0.11).
        map.onMapClick(new LatLng(51.50, -0.12));
        map.onMapClick(new LatLng(51.51, -0.12));
        map.onMapClick(new LatLng(51.51, -0.11));
        // The draw-current button closes the tapped points into one shape before done is chosen.
        screen.findViewById(R.id.mapDrawCurrent).performClick();

        shadowOf(screen).clickMenuItem(R.id.menu_done);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // One closed polygon should give SHAPE_COUNT 1; the default 0 would show if the extra were
        // missing.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("com.axonator.data.SHAPE_COUNT", 0));
        JSONArray stored = new JSONArray(CacheProvider.getFormObjectCache().getValue("rec-1", "gps_1"));
        assertEquals(1, stored.length());
        // The stored array must hold one shape whose text includes 51.51, the latitude of the
        // second and third taps.
        assertTrue(stored.toString(), stored.toString().contains("51.51"));
    }
}
