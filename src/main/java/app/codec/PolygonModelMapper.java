/*
 * Returns a new PolygonJsonCodec for each PolygonItem passed to map.
 */
package app.codec;

import app.codec2.PolygonJsonCodec;

import map.overlay.PolygonItem;

public class PolygonModelMapper {
    public PolygonJsonCodec map(PolygonItem item) {
        // Dummy mapping logic
        return new PolygonJsonCodec();
    }
}
