/*
 * Polyline overlay on a GoogleMap whose vertices come from PolylineBuilder. attach draws every
 * stored point, in order, as one clickable map polyline, keeps it as the model and registers it
 * with the OverlayManager. remove detaches it, deletes the line and notifies the listener with the
 * removed shape. Highlighting recolors the line red or black, export uses PolylineModelMapper, and
 * editing opens a ValueEntryDialog bound to the item.
 */
package map.overlay;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.codec.PolylineModelMapper;
import dialog.ValueEntryDialog;
import map.base.Overlay;
import map.base.OverlayManager;

public class PolylineItem extends Overlay<Polyline> {

    public PolylineItem() {
        type = "polyline";
    }

    @Override
    public Overlay attach(GoogleMap mapFactory, OverlayManager overlayManager) {
        PolylineOptions options = new PolylineOptions();

        for (LatLng p: points) {
            options.add(p);
        }

        Polyline polyline = mapFactory.addPolyline(options);
        // Clickable, so the map reports taps on this line.
        polyline.setClickable(true);
        model = polyline;

        refresh();

        overlayManager.add(model, this);
        return this;
    }

    @Override
    public void showEditor(Context context) {
        ValueEntryDialog dialog = new ValueEntryDialog(context);
        dialog.bind(this);
        dialog.show();
    }

    @Override
    public boolean hasChildren() {
        return children.size() > 0;
    }

    @Override
    public JSONObject toJson() {
        return (new PolylineModelMapper()).map(this).
            toJson(this);
    }

    @Override
    public void remove() {
        // Nothing to remove if attach never created a line.
        if (model == null) return;

        detach();
        model.remove();

        if (listener != null) {
            listener.onShapeChanged(model);
        }
    }

    @Override
    public boolean isValid() {
        // At least two children are needed; a single child makes the line invalid.
        return children.size() >= 2;
    }

    public List<LatLng> getPoints() {
        // Returns the live points of the map line, which exists only after attach.
        return model.getPoints();
    }

    public static class PolylineBuilder {

        List<LatLng> points = new ArrayList<>();

        String label;

        /**
         * Appends one vertex per call, and the line follows the order of the calls.
         */
        public void addPoint(double latitude, double longitude) {
            points.add(new LatLng(latitude, longitude));
        }

        public PolylineItem build() {
            return new PolylineItem(this);
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            model.setColor(Color.RED);
        } else {
            model.setColor(Color.BLACK);
        }
    }

    /**
     * Copies the builder's points, in order, and its label; unlike PolygonItem's builder
     * constructor, this one is public.
     */
    public PolylineItem(final PolylineBuilder builder) {
        points.addAll(builder.points);
        label = builder.label;
    }

}
