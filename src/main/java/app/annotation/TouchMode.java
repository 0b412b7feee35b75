/*
 * Touch mode enum: the view is either idle, dragging or zooming.
 */
package app.annotation;

public enum TouchMode {
        NONE, DRAG, ZOOM
    }
