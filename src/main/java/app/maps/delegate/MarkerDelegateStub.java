/*
 * Base class for an in-process marker implementation, plus the factory that turns an IBinder into
 * a MarkerDelegate.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerDelegateStub extends DelegateStub implements MarkerDelegate {

    /**
     * Returns null for null input. If an object was attached under the marker descriptor, it
     * returns that local object; otherwise it returns a new MarkerDelegateProxy that wraps the
     * binder.
     */
    public static MarkerDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface anInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
            if (anInterface instanceof MarkerDelegate)
                return (MarkerDelegate) anInterface;
            else
                return new MarkerDelegateProxy(binder);
        }
    }

    protected MarkerDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}
