/*
 * Returns a new MarkerJsonCodec for each MarkerItem passed to map.
 */
package app.codec;

import app.codec2.MarkerJsonCodec;

import map.overlay.MarkerItem;

public class MarkerModelMapper {
    public MarkerJsonCodec map(MarkerItem item) {
        // Dummy mapping logic
        return new MarkerJsonCodec();
    }
}
