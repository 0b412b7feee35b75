/*
 * Client-side binder proxy for the bitmap descriptor factory interface. It binds the interface
 * descriptor and declares no calls of its own.
 */
package app.maps.delegate;

import android.os.IBinder;

public final class BitmapDescriptorFactoryDelegateProxy extends DelegateProxy implements BitmapDescriptorFactoryDelegate {

    BitmapDescriptorFactoryDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

}
