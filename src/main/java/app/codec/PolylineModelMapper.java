/*
 * Returns a new PolylineJsonCodec for each PolylineItem passed to map, whatever it holds.
 */
package app.codec;

import app.codec2.PolylineJsonCodec;

import map.overlay.PolylineItem;

public class PolylineModelMapper {
    public PolylineJsonCodec map(PolylineItem item) {
        // Dummy mapping logic
        return new PolylineJsonCodec();
    }
}
