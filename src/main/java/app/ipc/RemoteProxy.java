/*
 * Base for client-side Binder proxies: a subclass gets a request from obtainRequestParcel, which
 * writes the interface token, and passes it to transact. transact sends it synchronously, rethrows
 * any exception carried in the reply, and returns the reply, which the caller then owns and must
 * recycle.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            binder.transact(code, data, reply, 0);
            reply.readException();

            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled on every path, so callers must not touch it after transact.
            data.recycle();
        }
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);

        return data;
    }

}
