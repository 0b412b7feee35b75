/*
 * Client proxy for polylines. Each call stamps a request with the polyline descriptor, adds any
 * argument, and sends it under a fixed transaction code. Getters read a single value from the
 * reply before recycling it; setters and removal go through transact, which recycles both parcels.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineDelegateProxy extends DelegateProxy implements PolylineDelegate {

    PolylineDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final void setColor(int color) throws RemoteException {
        Parcel requestParcel = obtainRequestParcel();
        requestParcel.writeInt(color);
        transact(7, requestParcel);
    }

    @Override
    public final int getColor() throws RemoteException {
        // Code 16 here reads the polyline color, while the marker proxy uses 16 for equalsRemote.
        // So a code only has meaning together with the descriptor written into the request.
        Parcel reply = transactAndRead(16, obtainRequestParcel());
        int color = reply.readInt();
        reply.recycle();
        return color;
    }

    @Override
    public final List<LatLng> getPoints() throws RemoteException {
        Parcel reply = transactAndRead(4, obtainRequestParcel());
        // createTypedArrayList rebuilds the points from a length-prefixed run of LatLng entries,
        // and a negative length gives null.
        ArrayList points = reply.createTypedArrayList(LatLng.CREATOR);
        reply.recycle();
        return points;
    }

    @Override
    public final boolean equalsRemote(PolylineDelegate delegate) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        // The peer delegate is written as a binder, so the remote side performs the comparison.
        ParcelHelper.writeStrongInterface(parcel, delegate);
        Parcel reply = transactAndRead(15, parcel);
        boolean equals = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return equals;
    }

    @Override
    public final void setGeodesic(boolean geodesic) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        ParcelHelper.writeBoolean(parcel, geodesic);
        transact(17, parcel);
    }

    @Override
    public final void remove() throws RemoteException {
        transact(1, obtainRequestParcel());
    }
}
