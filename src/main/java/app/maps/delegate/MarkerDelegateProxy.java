/*
 * Forwards marker calls across a binder. Each method writes its arguments into a token-stamped
 * request and sends it under a fixed transaction code; getters then read the result from the reply
 * and recycle it.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegateProxy extends DelegateProxy implements MarkerDelegate {

    MarkerDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final boolean equalsRemote(MarkerDelegate delegate) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        // The other delegate goes into the request as a binder, so the remote side compares the
        // two objects itself. Code 16 must match the remote dispatch.
        ParcelHelper.writeStrongInterface(parcel, delegate);
        Parcel reply = transactAndRead(16, parcel);
        boolean equals = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return equals;
    }

    @Override
    public final int getZIndex() throws RemoteException {
        Parcel reply = transactAndRead(17, obtainRequestParcel());
        int zIndex = reply.readInt();
        reply.recycle();
        return zIndex;
    }

    @Override
    public final LatLng getPosition() throws RemoteException {
        Parcel reply = transactAndRead(4, obtainRequestParcel());
        LatLng position = ParcelHelper.readParcelable(reply, LatLng.CREATOR);
        // The reply is recycled only after the position has been read from it.
        reply.recycle();
        return position;
    }

    @Override
    public final void remove() throws RemoteException {
        // Removal returns nothing, so transact recycles both parcels without reading the reply.
        transact(1, obtainRequestParcel());
    }

}
