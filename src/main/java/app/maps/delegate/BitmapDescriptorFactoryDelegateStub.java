/*
 * Base class for an in-process binder implementation of the bitmap descriptor factory interface.
 * It also provides the factory that turns an IBinder into that interface.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryDelegateStub extends DelegateStub implements BitmapDescriptorFactoryDelegate {

    /**
     * Returns null for a null binder. When the binder lives in this process and was attached under
     * the same descriptor, it returns that object itself; otherwise it returns a proxy that
     * forwards calls over the binder.
     */
    public static BitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface anInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
            if (anInterface instanceof BitmapDescriptorFactoryDelegate)
                return (BitmapDescriptorFactoryDelegate) anInterface;
            else
                return new BitmapDescriptorFactoryDelegateProxy(binder);
        }
    }

    protected BitmapDescriptorFactoryDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

}
