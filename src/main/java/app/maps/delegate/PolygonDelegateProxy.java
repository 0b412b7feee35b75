/*
 * Client proxy for polygons. Each method stamps a request with the polygon descriptor, writes any
 * argument, and sends it under a fixed transaction code that must match the remote dispatch.
 * Getters read one value from the reply and then recycle it; setters and removal use transact,
 * which recycles both parcels.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolygonDelegateProxy extends DelegateProxy implements PolygonDelegate {

    PolygonDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IPolygonDelegate");
    }

    @Override
    public final int getStrokeColor() throws RemoteException {
        Parcel reply = transactAndRead(20, obtainRequestParcel());
        int strokeColor = reply.readInt();
        reply.recycle();
        return strokeColor;
    }

    @Override
    public final List<LatLng> getPoints() throws RemoteException {
        Parcel reply = transactAndRead(4, obtainRequestParcel());
        // createTypedArrayList rebuilds the list from a length-prefixed run of LatLng entries. A
        // negative length in the reply gives null instead of a list.
        ArrayList<LatLng> points = reply.createTypedArrayList(LatLng.CREATOR);
        reply.recycle();
        return points;
    }

    @Override
    public final void setGeodesic(boolean geodesic) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        ParcelHelper.writeBoolean(parcel, geodesic);
        transact(21, parcel);
    }

    @Override
    public final void remove() throws RemoteException {
        transact(1, obtainRequestParcel());
    }

    @Override
    public final boolean equalsRemote(PolygonDelegate delegate) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        // The peer delegate travels as a binder, so the remote side does the comparison.
        ParcelHelper.writeStrongInterface(parcel, delegate);
        Parcel reply = transactAndRead(19, parcel);
        boolean equals = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return equals;
    }

    @Override
    public final void setFillColor(int i) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        // The color is sent as a raw int, with no conversion on this side.
        parcel.writeInt(i);
        transact(9, parcel);
    }
}
