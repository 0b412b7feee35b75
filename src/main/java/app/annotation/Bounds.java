/*
 * Holds a rectangle as four float edges so it can be serialized; fromRect copies an integer Rect's
 * edges into it, widening each to float.
 */
package app.annotation;

import android.graphics.Rect;

import java.io.Serializable;

public class Bounds implements Serializable {

    public float left;
    public float top;
    public float right;
    public float bottom;

    public static Bounds fromRect(Rect rect) {
        Bounds bounds = new Bounds();
        bounds.left = rect.left;
        bounds.top = rect.top;
        bounds.right = rect.right;
        bounds.bottom = rect.bottom;
        return bounds;
    }
}
