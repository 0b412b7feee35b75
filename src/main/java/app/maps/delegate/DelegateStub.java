/*
 * Server-side base for binder objects. The constructor attaches the object under its interface
 * descriptor so that queryLocalInterface finds it in-process. onTransact checks the token before
 * passing the call to dispatchTransaction.
 */
package app.maps.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DelegateStub extends Binder implements IInterface {

    protected DelegateStub(String interfaceDescriptor) {
        this.attachInterface(this, interfaceDescriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        boolean dispatacted = false;
        // 16777215 is IBinder.LAST_CALL_TRANSACTION, and higher codes are system transactions that
        // Binder handles itself. User codes must carry this interface's token, or enforceInterface
        // throws a SecurityException.
        if (code > 16777215) {
            dispatacted = super.onTransact(code, parcel, reply, flags);
        } else {
            parcel.enforceInterface(this.getInterfaceDescriptor());
        }
        // Codes that Binder did not handle reach dispatchTransaction. Its base version throws a
        // NullPointerException, so handling depends on a subclass override.
        return dispatacted || dispatchTransaction(code, parcel, reply, flags);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        throw null;
    }
}
