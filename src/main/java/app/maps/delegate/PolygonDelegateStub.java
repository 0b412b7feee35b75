/*
 * Base class for an in-process polygon implementation, plus the factory that turns an IBinder into
 * a PolygonDelegate.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolygonDelegateStub extends DelegateStub implements PolygonDelegate {

    /**
     * Returns null for null input. If an object was attached under the polygon descriptor, it
     * returns that local object; otherwise it returns a new PolygonDelegateProxy that wraps the
     * binder.
     */
    public static PolygonDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface anInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolygonDelegate");
            if (anInterface instanceof PolygonDelegate)
                return (PolygonDelegate) anInterface;
            else
                return new PolygonDelegateProxy(binder);
        }
    }

    protected PolygonDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IPolygonDelegate");
    }

}
