/*
 * Binder interface of the Shizuku user service that reads /proc/stat (CpuStatService), written as
 * aidl would generate it. destroy keeps the transaction code Shizuku sends to end a user service.
 */
package id.my.sazai.resmon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callers obtain an implementation through Stub.asInterface. The service side extends Stub and
 * supplies both methods, which onTransact dispatches to by transaction code.
 */
public interface ICpuStatService extends IInterface {
    /**
     * The text comes back through readString in Proxy, so a null written by the service arrives as
     * null.
     */
    String readProcStat() throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements ICpuStatService {
        private static final String DESCRIPTOR = "id.my.sazai.resmon.ICpuStatService";
        /**
         * FIRST_CALL_TRANSACTION (1) is the lowest code free for user calls; codes onTransact does
         * not match fall to Binder's own handling.
         */
        static final int TRANSACTION_readProcStat = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_destroy = 16777115;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICpuStatService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder in the same process yields the object itself with no parceling; any other
            // binder is wrapped in a Proxy that marshals each call.
            return local instanceof ICpuStatService ? (ICpuStatService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_readProcStat:
                    // Reads the token that Proxy.call writes first and throws SecurityException on
                    // a mismatch, so the token must precede any arguments.
                    data.enforceInterface(DESCRIPTOR);
                    String text = readProcStat();
                    // The no-exception header must come before the string because Proxy runs
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(text);
                    return true;
                case TRANSACTION_destroy:
                    data.enforceInterface(DESCRIPTOR);
                    destroy();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICpuStatService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Shared by both proxy methods. It writes the token, makes a synchronous call (flags
             * 0, not one-way) and rethrows any exception the service side reported. The caller
             * owns reply and recycles it after reading.
             */
            private void call(int code, Parcel reply) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String readProcStat() throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_readProcStat, reply);
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_destroy, reply);
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
