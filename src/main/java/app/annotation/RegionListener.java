/*
 * Base callback whose methods are all empty; subclasses override only the region and gesture
 * events they need.
 */
package app.annotation;

import android.graphics.Region;

public class RegionListener {
    public void onRegionEntered(Region region, Annotation model) {

    }
    public void onRegionExited(Region region, Annotation model) {

    }
    public void onGestureStart() {

    }

    public void onGestureEnd() {

    }
}
