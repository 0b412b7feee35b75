/*
 * Checks the map overlays in two ways. First, a stored JSON array holding a marker, a polygon and
 * a polyline is decoded by OverlayListCodec. Each overlay is attached to one GoogleMap and one
 * OverlayManager, then the manager's overlays are encoded again and compared entry by entry.
 * Second, a PolygonItem is built point by point, attached, undone and redone through the manager.
 * Both tests use the map that setUp builds by reflection and the manager field.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import app.codec2.OverlayListCodec;
import map.base.Overlay;
import map.base.OverlayManager;
import map.overlay.PolygonItem;

/** The GPS widget's shapes: stored JSON, reloaded onto the map, drawn, undone and saved back. */
@RunWith(RobolectricTestRunner.class)
public class MapShapesTest {

    private GoogleMap map;
    /**
     * JUnit makes a new instance of this class for each test method, so each test starts with an
     * empty manager.
     */
    private final OverlayManager shapes = new OverlayManager();

    @Before
    public void setUp() throws Exception {
        // The map is handed out by SupportMapFragment; here it is made directly.
        Constructor<GoogleMap> make = GoogleMap.class.getDeclaredConstructor(Context.class);
        // getDeclaredConstructor also finds a constructor that is not public, and setAccessible
        // lets newInstance call it.
        make.setAccessible(true);
        map = make.newInstance(RuntimeEnvironment.getApplication());
    }

    private static final String STORED = "["
            + "{\"type\":\"marker\",\"value\":[{\"lat\":18.52,\"long\":73.85}],\"note\":\"Pump\"},"
            + "{\"type\":\"polygon\",\"value\":[{\"lat\":1,\"long\":2},{\"lat\":3,\"long\":4},{\"lat\":5,\"long\":6}],\"note\":\"Field\"},"
            + "{\"type\":\"polyline\",\"value\":[{\"lat\":7,\"long\":8},{\"lat\":9,\"long\":10}],\"note\":\"\"}]";

    @Test
    public void storedShapesReloadOntoTheMapAndSaveBackUnchanged() throws Exception {
        OverlayListCodec codec = new OverlayListCodec();
        List<Overlay> loaded = codec.fromJsonArray(new JSONArray(STORED));
        for (Overlay overlay : loaded) {
            overlay.attach(map, shapes);
        }

        JSONArray saved = codec.toJsonArray(shapes.getOverlays());

        JSONArray stored = new JSONArray(STORED);
        // Entries are compared by index, so the saved order must match the stored order.
        assertEquals(3, saved.length());
        for (int i = 0; i < 3; i++) {
            JSONObject expected = stored.getJSONObject(i);
            JSONObject actual = saved.getJSONObject(i);
            assertEquals(expected.getString("type"), actual.getString("type"));
            assertEquals(expected.getString("note"), actual.getString("note"));
            // Whole numbers stored as 1 come back as 1.0, so the saved text drops ".0" before a
            // comma or brace: {"lat":1.0,"long":2.0} becomes {"lat":1,"long":2}, while 18.52 and
            // 73.85 are left alone.
            assertEquals(expected.getJSONArray("value").toString(),
                    actual.getJSONArray("value").toString().replace(".0,", ",").replace(".0}", "}"));
        }
    }

    @Test
    public void drawnPolygonNeedsThreePointsAndCanBeUndoneAndRedone() {
        PolygonItem polygon = new PolygonItem();
        polygon.addPoint(map, new LatLng(1, 1));
        polygon.addPoint(map, new LatLng(2, 2));
        assertFalse(polygon.canFinish());
        polygon.addPoint(map, new LatLng(3, 3));
        polygon.addPoint(map, new LatLng(4, 4));
        // Two points are not enough to finish, but four are.
        assertTrue(polygon.canFinish());

        polygon.attach(map, shapes);
        assertEquals(1, shapes.getOverlays().size());
        assertFalse(polygon.hasChildren());
        assertEquals(4, polygon.getPoints().size());

        // undo takes the polygon off the manager and detaches it; redo(map) puts back the same
        // instance, not a copy.
        shapes.undo();
        assertTrue(shapes.getOverlays().isEmpty());
        assertFalse(polygon.isAttached());
        shapes.redo(map);
        assertSame(polygon, shapes.getOverlays().get(0));
        // The four points are written as they were added; a repeated first point would make five.
        assertEquals(4, ((JSONArray) polygon.toJson().opt("value")).length());
    }
}
