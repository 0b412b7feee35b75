/*
 * Shared plumbing for client-side binder proxies: it holds the remote IBinder and the interface
 * descriptor, builds request parcels stamped with that descriptor, and sends them as synchronous
 * transactions. Subclasses obtain a parcel, write their arguments, then call transact or
 * transactAndRead.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DelegateProxy implements IInterface {

    private final IBinder binder;

    private final String interfaceDescriptor;

    protected DelegateProxy(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // This token is what the remote side's enforceInterface checks before dispatching the
        // call.
        parcel.writeInterfaceToken(this.interfaceDescriptor);
        return parcel;
    }

    /**
     * The request parcel is always recycled here. On success the caller owns the returned reply
     * and must recycle it after reading; on failure the reply is recycled before the exception
     * propagates.
     */
    protected final Parcel transactAndRead(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, parcel, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so
            // results are only read from calls that succeeded.
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Used for calls with no result. Both parcels are recycled even when the transaction or
     * readException throws.
     */
    protected final void transact(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
