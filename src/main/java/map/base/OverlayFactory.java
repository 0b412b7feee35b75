package map.base;

import androidx.annotation.IdRes;

import com.zalretix.digitalclipboard.R;

import map.overlay.MarkerItem;
import map.overlay.PolygonItem;
import map.overlay.PolylineItem;

/**
 * Makes the empty drawing tool for the shape type checked in the map screen's type group.
 */
public class OverlayFactory {

    /**
     * Polygon and polyline by their buttons; anything else (the point button, or nothing checked)
     * draws points, the map screen's first tool.
     */
    public Overlay create(@IdRes int checkedId) {
        if (checkedId == R.id.polygon) {
            return new PolygonItem();
        }
        if (checkedId == R.id.polyline) {
            return new PolylineItem();
        }
        return new MarkerItem();
    }
}
