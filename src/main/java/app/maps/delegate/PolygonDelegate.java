/*
 * Binder interface for a map polygon. It covers the fill color, the geodesic flag, the point list,
 * the stroke color, removal, and a remote-side equality check against another polygon.
 */
package app.maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface PolygonDelegate extends IInterface {

    void setFillColor(int i) throws RemoteException;

    boolean equalsRemote(PolygonDelegate delegate) throws RemoteException;

    void remove() throws RemoteException;

    void setGeodesic(boolean value) throws RemoteException;

    List<LatLng> getPoints() throws RemoteException;

    int getStrokeColor() throws RemoteException;
}
