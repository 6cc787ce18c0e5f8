package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOperationObserver extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IOperationObserver {
        private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.IOperationObserver";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torsavio.android.sync.rpc.IOperationObserver interface,
         * generating a proxy if needed.
         */
        public static IOperationObserver asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IOperationObserver))) {
                return ((IOperationObserver) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_communicating: {
                    data.enforceInterface(DESCRIPTOR);
                    IOperation _arg0;
                    _arg0 = IOperation.Stub.asInterface(data.readStrongBinder());
                    this.communicating(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_completed: {
                    data.enforceInterface(DESCRIPTOR);
                    IOperation _arg0;
                    _arg0 = IOperation.Stub.asInterface(data.readStrongBinder());
                    this.completed(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOperationObserver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void communicating(IOperation operation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((operation != null)) ? (operation.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_communicating, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void completed(IOperation operation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((operation != null)) ? (operation.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_completed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_communicating = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_completed = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void communicating(IOperation operation) throws RemoteException;

    public void completed(IOperation operation) throws RemoteException;
}
