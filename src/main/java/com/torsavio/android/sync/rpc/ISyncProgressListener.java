package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress callback a client passes to ISyncManager.doSynchronize. The service calls it while the
 * sync runs.
 */
public interface ISyncProgressListener extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ISyncProgressListener {
        private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.ISyncProgressListener";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torsavio.android.sync.rpc.ISyncProgressListener
         * interface, generating a proxy if needed.
         */
        public static ISyncProgressListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISyncProgressListener))) {
                return ((ISyncProgressListener) iin);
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
                case TRANSACTION_receivedChangesEstimation: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.receivedChangesEstimation(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_receivingItem: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.receivingItem(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendingItem: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.sendingItem(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.stateChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISyncProgressListener {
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
            public void receivedChangesEstimation(String source, int numberOfChanges)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(source);
                    _data.writeInt(numberOfChanges);
                    mRemote.transact(Stub.TRANSACTION_receivedChangesEstimation, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void receivingItem(String source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(source);
                    mRemote.transact(Stub.TRANSACTION_receivingItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendingItem(String source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(source);
                    mRemote.transact(Stub.TRANSACTION_sendingItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_stateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_receivedChangesEstimation = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_receivingItem = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendingItem = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_stateChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * The number of changes the server announced for the source.
     */
    public void receivedChangesEstimation(String source, int numberOfChanges)
            throws RemoteException;

    public void receivingItem(String source) throws RemoteException;

    public void sendingItem(String source) throws RemoteException;

    public void stateChanged(int state) throws RemoteException;
}
