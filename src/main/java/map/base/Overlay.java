package map.base;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One shape of the GPS-capture map (a point, a polygon or a polyline) over the map model M that
 * shows it. While the shape is drawn, each tapped point gets a draggable handle marker on the
 * map (the children); attach turns the points into the map model and the handles go.
 */
public abstract class Overlay<M> {

    /**
     * Told when the overlay's shape on the map changed or was taken off the map.
     */
    public interface Listener {
        void onShapeChanged(Object shape);
    }

    protected String type;

    /** The positions the shape is made from, in drawing order. */
    protected final List<LatLng> points = new ArrayList<>();

    /** The handle markers of the points tapped while drawing, one for each of the last points. */
    protected final List<Marker> children = new ArrayList<>();

    protected M model;

    protected String label;

    protected Listener listener;

    private OverlayManager.ChangeListener eventListener;

    private boolean draggable;

    private boolean editable;

    private boolean selectable;

    private boolean attached;

    /**
     * Puts the shape on the map from its points and hands its map model to the manager.
     */
    public abstract Overlay attach(GoogleMap map, OverlayManager overlayManager);

    /**
     * Takes the shape off the map.
     */
    public abstract void remove();

    /**
     * Whether enough points were drawn to make the shape.
     */
    public abstract boolean isValid();

    public abstract boolean hasChildren();

    public abstract void setHighlighted(boolean highlighted);

    /**
     * Opens the dialog that edits the shape's note.
     */
    public abstract void showEditor(Context context);

    public abstract JSONObject toJson();

    public String getType() {
        return type;
    }

    /**
     * The note the user gave the shape, or null.
     */
    public String getNote() {
        return label;
    }

    /**
     * Sets the note, or clears it with null; a point's marker shows it as its title.
     */
    public void setNote(String note) {
        this.label = note;
        if (model instanceof Marker) {
            ((Marker) model).setTitle(note);
        }
    }

    public void setShapeListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Who hears of taps on the shape while it is selectable.
     */
    public void setEventListener(OverlayManager.ChangeListener eventListener) {
        this.eventListener = eventListener;
    }

    OverlayManager.ChangeListener getEventListener() {
        return eventListener;
    }

    /**
     * Whether a point's marker can be dragged on the map; polygons and polylines have no drag.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
        if (model instanceof Marker) {
            ((Marker) model).setDraggable(draggable);
        }
    }

    /**
     * Whether a tap may select (highlight) the shape for editing.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Whether taps on the shape are reported to the event listener.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * True from attach until the shape is removed.
     */
    public boolean isAttached() {
        return attached;
    }

    public boolean hasPoints() {
        return !points.isEmpty();
    }

    /**
     * The drawing can be finished once the shape is valid.
     */
    public boolean canFinish() {
        return isValid();
    }

    /**
     * Adds a drawn point and puts a draggable handle marker for it on the map.
     */
    public void addPoint(GoogleMap map, LatLng point) {
        points.add(point);
        children.add(map.addMarker(new MarkerOptions().position(point).draggable(true)));
    }

    /**
     * Drops every point and takes the handles off the map.
     */
    public void clear() {
        removeHandles();
        points.clear();
    }

    /**
     * A tap on one of this shape's handles takes that point back out; other markers are not
     * part of the drawing and change nothing.
     */
    public void select(Marker which) {
        int index = children.indexOf(which);
        if (index < 0) {
            return;
        }
        int first = points.size() - children.size();
        which.remove();
        children.remove(index);
        points.remove(first + index);
    }

    /**
     * After a handle was dragged, each point takes its handle's position.
     */
    public void commitDrag() {
        int first = points.size() - children.size();
        for (int i = 0; i < children.size(); i++) {
            points.set(first + i, children.get(i).getPosition());
        }
    }

    /**
     * Brings the overlay in line with its new map model: the shape now stands for the drawing
     * handles, which go; a point's marker takes the draggable flag and the note as its title.
     */
    protected void refresh() {
        removeHandles();
        attached = model != null;
        if (model instanceof Marker) {
            Marker marker = (Marker) model;
            marker.setDraggable(draggable);
            marker.setTitle(label);
        }
    }

    /**
     * Takes the overlay off the map's books before its model is removed. The points take the
     * model's last positions (a marker may have been dragged), so a later attach puts the shape
     * back where it was.
     */
    protected void detach() {
        List<LatLng> shapePoints = getShapePoints();
        points.clear();
        points.addAll(shapePoints);
        removeHandles();
        attached = false;
    }

    /**
     * The positions the shape stands at: read from the map model while attached, else the points.
     */
    List<LatLng> getShapePoints() {
        if (attached) {
            if (model instanceof Marker) {
                List<LatLng> position = new ArrayList<>();
                position.add(((Marker) model).getPosition());
                return position;
            }
            if (model instanceof Polygon) {
                return ((Polygon) model).getPoints();
            }
            if (model instanceof Polyline) {
                return ((Polyline) model).getPoints();
            }
        }
        return new ArrayList<>(points);
    }

    private void removeHandles() {
        for (Marker handle : children) {
            handle.remove();
        }
        children.clear();
    }
}
