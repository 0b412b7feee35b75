/*
 * Binder interface for a map polyline. It covers color get and set, the point list, the geodesic
 * flag, removal, and a remote-side equality check against another polyline.
 */
package app.maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface PolylineDelegate extends IInterface {

    void setColor(int color) throws RemoteException;

    int getColor() throws RemoteException;

    List<LatLng> getPoints() throws RemoteException;

    boolean equalsRemote(PolylineDelegate delegate) throws RemoteException;

    void setGeodesic(boolean geodesic) throws RemoteException;

    void remove() throws RemoteException;
}
