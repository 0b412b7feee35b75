/*
 * Polygon overlay on a GoogleMap whose vertices come from PolygonBuilder. attach turns every
 * stored point into a clickable map polygon, keeps it as the model and registers it with the
 * OverlayManager. remove reverses that and notifies the listener with the removed shape.
 * Highlighting recolors the stroke red or black, export goes through PolygonModelMapper, and
 * editing opens a NumberEntryDialog bound to the item.
 */
package map.overlay;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.codec.PolygonModelMapper;
import dialog.NumberEntryDialog;
import map.base.Overlay;
import map.base.OverlayManager;

public class PolygonItem extends Overlay<Polygon> {

    public PolygonItem() {
        type = "polygon";
    }

    @Override
    public Overlay attach(GoogleMap mapFactory, OverlayManager overlayManager) {
        PolygonOptions options = new PolygonOptions();

        for (LatLng p: points) {
            options.add(p);
        }

        Polygon polygon = mapFactory.addPolygon(options);
        // Clickable, so the map reports taps on this shape.
        polygon.setClickable(true);
        model = polygon;

        refresh();

        overlayManager.add(model, this);
        return this;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            model.setStrokeColor(Color.RED);
        } else {
            model.setStrokeColor(Color.BLACK);
        }
    }

    @Override
    public JSONObject toJson() {
        return (new PolygonModelMapper()).map(this).
            toJson(this);
    }

    @Override
    public boolean hasChildren() {
        return children.size() > 0;
    }

    @Override
    public void remove() {
        // Nothing to remove if attach never created a polygon.
        if (model == null) return;

        detach();
        model.remove();

        if (listener != null) {
            listener.onShapeChanged(model);
        }
    }

    @Override
    public boolean isValid() {
        // Three children are the minimum; with two, isValid returns false.
        return children.size() >= 3;
    }

    @Override
    public void showEditor(Context context) {
        NumberEntryDialog dialog = new NumberEntryDialog(context);
        dialog.bind(this);
        dialog.show();
    }

    /**
     * Reads the vertices from the map shape, so it works only after attach.
     */
    public List<LatLng> getPoints() {
        return model.getPoints();
    }

    public static class PolygonBuilder {

        List<LatLng> points = new ArrayList<>();

        String label;

        /**
         * Each call appends one vertex, so the order of calls sets the vertex order.
         */
        public void addPoint(double latitude, double longitude) {
            points.add(new LatLng(latitude, longitude));
        }

        public PolygonItem build() {
            return new PolygonItem(this);
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Private, so a polygon built with points comes only from PolygonBuilder.build, which passes
     * its points in the order they were added.
     */
    private PolygonItem(final PolygonBuilder builder) {
        points.addAll(builder.points);
        label = builder.label;
    }
}
