/*
 * Map marker overlay on a GoogleMap, built either empty or from MarkerBuilder's position and
 * label. attach places a marker at the first stored point, registers it with the OverlayManager
 * and returns the item. remove takes the marker off the map and tells the listener. Export to JSON
 * goes through MarkerModelMapper, and editing opens a TextEntryDialog bound to this item.
 */
package map.overlay;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

import app.codec.MarkerModelMapper;
import dialog.TextEntryDialog;
import map.base.Overlay;
import map.base.OverlayManager;

public class MarkerItem extends Overlay<Marker> {

    public MarkerItem() {
        type = "marker";
    }

    @Override
    public Overlay attach(GoogleMap mapFactory, OverlayManager overlayManager) {
        MarkerOptions options = new MarkerOptions();

        // Only the first point is used; with no points, no marker is added.
        if (points.size() >= 1) {
            options.position(points.get(0));
            this.model = mapFactory.addMarker(options);
        }
        refresh();

        overlayManager.add(model, this);
        return this;
    }

    @Override
    public void setHighlighted(boolean highlighted) {

    }

    @Override
    public JSONObject toJson() {
        return (new MarkerModelMapper()).map(this).
            toJson(this);
    }

    @Override
    public boolean hasChildren() {
        return children.size() > 0;
    }

    @Override
    public boolean isValid() {
        // Valid once it has at least one child.
        return children.size() > 0;
    }

    @Override
    public void remove() {
        // Nothing to remove if attach never created a marker.
        if (model == null) return;

        detach();
        model.remove();

        if (listener != null) {
            listener.onShapeChanged(model);
        }
    }

    @Override
    public void showEditor(Context context) {
        TextEntryDialog dialog = new TextEntryDialog(context);
        dialog.bind(this);
        dialog.show();
    }

    /**
     * Reads from the live marker, so call it only after attach has created one.
     */
    public LatLng getPosition() {
        return model.getPosition();
    }

    public static class MarkerBuilder {
        LatLng position;

        String label;

        public void setPosition(double latitude, double longitude) {
            position = new LatLng(latitude, longitude);
        }

        public MarkerItem build() {
            return new MarkerItem(this);
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Copies the builder's single position into points, along with its label.
     */
    public MarkerItem(final MarkerBuilder builder) {
        points.add(builder.position);
        label = builder.label;
    }

}
