/*
 * Binder interface for a map marker. It covers removal, position and z-index queries, and an
 * equality check that the remote side performs.
 */
package app.maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface MarkerDelegate extends IInterface {

    void remove() throws RemoteException;

    LatLng getPosition() throws RemoteException;

    boolean equalsRemote(MarkerDelegate delegate) throws RemoteException;

    int getZIndex() throws RemoteException;
}
