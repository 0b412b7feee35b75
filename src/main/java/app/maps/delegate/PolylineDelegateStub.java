/*
 * Base class for an in-process polyline implementation, plus the factory that turns an IBinder
 * into a PolylineDelegate.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub extends DelegateStub implements PolylineDelegate {

    /**
     * Returns null for null input. If an object was attached under the polyline descriptor, it
     * returns that local object; otherwise it returns a new PolylineDelegateProxy that wraps the
     * binder.
     */
    public static PolylineDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface anInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
            if (anInterface instanceof PolylineDelegate)
                return (PolylineDelegate) anInterface;
            else
                return new PolylineDelegateProxy(binder);
        }
    }

    protected PolylineDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }
}
