/*
 * Decodes a stored JSON list of four map shapes: one of an unknown kind and three with missing or
 * partial data. Each decoded shape is attached to a GoogleMap, and a marker is then encoded back
 * to JSON to check what it leaves out.
 */
package app.codec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import map.base.Overlay;
import map.base.OverlayManager;
import map.overlay.MarkerItem;
import map.overlay.PolygonItem;
import map.overlay.PolylineItem;

/** Decoding of stored shape JSON that is incomplete or of an unknown kind. */
@RunWith(RobolectricTestRunner.class)
public class OverlayCodecTest {

    @Test
    public void unknownKindsAreDroppedAndMissingPartsDefault() throws Exception {
        // GoogleMap has no public constructor, so its Context constructor is called through
        // reflection to get a map the shapes can attach to.
        Constructor<GoogleMap> make = GoogleMap.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        GoogleMap map = make.newInstance(RuntimeEnvironment.getApplication());
        OverlayManager shapes = new OverlayManager();

        List<Overlay> decoded = new OverlayListCodec().fromJsonArray(new JSONArray("["
                + "{\"type\":\"circle\",\"value\":[{\"lat\":1,\"long\":1}]},"
                + "{\"type\":\"polygon\"},"
                + "{\"type\":\"polyline\",\"value\":[{\"lat\":1},{\"long\":2}]},"
                + "{\"type\":\"marker\",\"value\":[{\"lat\":1,\"long\":1},{\"lat\":4,\"long\":5}]}]"));

        // The circle is dropped, which leaves polygon, polyline and marker in input order.
        assertEquals(3, decoded.size());
        for (Overlay overlay : decoded) {
            overlay.attach(map, shapes);
        }
        // A polygon without a value decodes with no points.
        assertTrue(((PolygonItem) decoded.get(0)).getPoints().isEmpty());
        List<LatLng> line = ((PolylineItem) decoded.get(1)).getPoints();
        // A point missing lat or long takes 0 for it: {lat:1} gives (1,0) and {long:2} gives
        // (0,2).
        assertEquals(new LatLng(1, 0), line.get(0));
        assertEquals(new LatLng(0, 2), line.get(1));
        // Of the marker's two points, (1,1) and (4,5), its position is the last one.
        assertEquals(new LatLng(4, 5), ((MarkerItem) decoded.get(2)).getPosition());

        // A shape without a note is saved without the key.
        decoded.get(2).setNote(null);
        JSONObject marker = new MarkerJsonCodec().toJson((MarkerItem) decoded.get(2));
        assertFalse(marker.has("note"));
        // Encoded again, the marker's value holds a single point.
        assertEquals(1, marker.getJSONArray("value").length());
    }
}
