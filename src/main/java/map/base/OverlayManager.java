package map.base;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The finished shapes on the map, in the order they were added, with undo and redo. It hears the
 * map's taps on markers, polygons and polylines and passes them on.
 */
public class OverlayManager implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnPolygonClickListener, GoogleMap.OnPolylineClickListener {

    /**
     * Told of each shape that joins the manager.
     */
    public interface OverlayListener {
        void onShapeAdded(Overlay shape);
    }

    /**
     * Told of a tap on a marker: a selectable shape's own marker, or a marker of no shape (such
     * as a drawing handle).
     */
    public interface ChangeListener {
        void onShapeSelected(Marker which);
    }

    private final List<Overlay> overlays = new ArrayList<>();

    /** Each shape's map model (Marker, Polygon or Polyline) to its overlay. */
    private final Map<Object, Overlay> byModel = new IdentityHashMap<>();

    /** Undone shapes, the last undone first. */
    private final Deque<Overlay> undone = new ArrayDeque<>();

    private OverlayListener overlayListener;

    private ChangeListener changeListener;

    private Overlay highlighted;

    /** The zoom level getCameraUpdate uses; NaN keeps the camera's zoom. */
    private float zoom = Float.NaN;

    /**
     * Adds a shape put on the map as model. A shape without a model has nothing on the map and is
     * not kept. A new shape ends the redo history; a redone one takes its place back.
     */
    public void add(Object model, Overlay overlay) {
        if (model == null) {
            return;
        }
        byModel.values().remove(overlay);
        byModel.put(model, overlay);
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
        if (!undone.remove(overlay)) {
            undone.clear();
        }
        if (overlayListener != null) {
            overlayListener.onShapeAdded(overlay);
        }
    }

    /**
     * The shapes in the order they were added (read-only).
     */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public void bindOverlays(OverlayListener overlayListener) {
        this.overlayListener = overlayListener;
    }

    public void bindOverlayEvents(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * A shape's map model changed: when its overlay no longer stands on the map with it, the
     * overlay is dropped.
     */
    public void notifyChange(Object shape) {
        Overlay overlay = byModel.get(shape);
        if (overlay == null) {
            return;
        }
        if (!overlay.isAttached() || overlay.model != shape) {
            byModel.remove(shape);
            forget(overlay);
        }
    }

    /**
     * Takes the last added shape off the map; redo puts it back.
     */
    public void undo() {
        if (overlays.isEmpty()) {
            return;
        }
        Overlay overlay = overlays.get(overlays.size() - 1);
        byModel.values().remove(overlay);
        forget(overlay);
        undone.push(overlay);
        overlay.remove();
    }

    /**
     * Puts the last undone shape back on the map.
     */
    public void redo(GoogleMap map) {
        Overlay overlay = undone.peek();
        if (overlay == null) {
            return;
        }
        overlay.attach(map, this);
        // add took it off the redo list, unless attach made nothing to add.
        undone.remove(overlay);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Centres the camera on the middle of all the shapes at the set zoom level; with no shapes,
     * only the zoom changes.
     */
    public CameraUpdate getCameraUpdate() {
        List<LatLng> all = new ArrayList<>();
        for (Overlay<?> overlay : overlays) {
            all.addAll(overlay.getShapePoints());
        }
        if (all.isEmpty()) {
            return CameraUpdateFactory.zoomTo(zoom);
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (LatLng point : all) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
        }
        LatLng centre = new LatLng((south + north) / 2, (west + east) / 2);
        if (Float.isNaN(zoom)) {
            return CameraUpdateFactory.newLatLng(centre);
        }
        return CameraUpdateFactory.newLatLngZoom(centre, zoom);
    }

    /**
     * A tap on a selectable shape's marker goes to that shape's event listener; a tap on a marker
     * of no shape goes to the bound listener. A handled tap keeps the map's own reaction (info
     * window, camera move) from running.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Overlay overlay = byModel.get(marker);
        if (overlay == null) {
            if (changeListener == null) {
                return false;
            }
            changeListener.onShapeSelected(marker);
            return true;
        }
        if (!overlay.isSelectable()) {
            return false;
        }
        toggleHighlight(overlay);
        ChangeListener listener = overlay.getEventListener();
        if (listener != null) {
            listener.onShapeSelected(marker);
        }
        return true;
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        Overlay overlay = byModel.get(polygon);
        if (overlay != null && overlay.isSelectable()) {
            toggleHighlight(overlay);
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        Overlay overlay = byModel.get(polyline);
        if (overlay != null && overlay.isSelectable()) {
            toggleHighlight(overlay);
        }
    }

    /**
     * An editable shape tapped becomes the one highlighted shape; tapped again, it is not.
     */
    private void toggleHighlight(Overlay overlay) {
        if (!overlay.isEditable()) {
            return;
        }
        if (highlighted == overlay) {
            overlay.setHighlighted(false);
            highlighted = null;
            return;
        }
        if (highlighted != null) {
            highlighted.setHighlighted(false);
        }
        overlay.setHighlighted(true);
        highlighted = overlay;
    }

    private void forget(Overlay overlay) {
        overlays.remove(overlay);
        if (highlighted == overlay) {
            highlighted = null;
        }
    }
}
