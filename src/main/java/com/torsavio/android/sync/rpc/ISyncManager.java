/*
 * Defines a cross-process service contract for account checks, provisioning, synchronization with
 * a progress listener, settings apply and undo, PIN handling, app reset and update, and statistics
 * queries. On the service side, Stub.onTransact unpacks each incoming Parcel and calls the
 * matching abstract method. On the client side, Proxy packs the arguments, calls transact with the
 * same numeric code, and reads the reply. asInterface decides which of these two a caller gets.
 * Both sides must write and read the interface token, arguments and results in the same order, or
 * the data is misread.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public abstract interface ISyncManager extends IInterface {
	/**
	 * Returns an array of strings rather than an operation handle; the force flag travels as an
	 * int, 1 for true and 0 for false.
	 */
	public abstract String[] getDataclassStatistics(boolean force)
			throws RemoteException;

	/**
	 * The config map is sent with writeMap and rebuilt with readHashMap, so every key and value
	 * must be a type that Parcel can write.
	 */
	public abstract IOperation doCheckAccount(Map config)
			throws RemoteException;

	public abstract IOperation doProvision(Map config)
			throws RemoteException;

	/**
	 * Only this call carries a second argument; the listener crosses as a binder and may be null.
	 */
	public abstract IOperation doSynchronize(Map config, ISyncProgressListener listener)
			throws RemoteException;

	public abstract IOperation doApplySettings(Map config)
			throws RemoteException;

	public abstract IOperation doChangePin(Map config)
			throws RemoteException;

	public abstract IOperation doUndoSettings(Map config)
			throws RemoteException;

	public abstract IOperation doResetApp(Map config)
			throws RemoteException;

	public abstract IOperation doUpdateApp(Map config)
			throws RemoteException;

	public abstract IOperation doRequestPin(Map config)
			throws RemoteException;

	public abstract IOperation doCheckUpdates(Map config)
			throws RemoteException;

	/**
	 * Takes no arguments and returns its string directly instead of an IOperation handle.
	 */
	public abstract String doGeneratePIN() throws RemoteException;

	/**
	 * Service-side base class: a service subclasses this and implements the abstract methods, and
	 * the binder framework delivers calls through onTransact.
	 */
	public static abstract class Stub extends Binder implements ISyncManager {

		/**
		 * Each code from 1 to 12 is used exactly once, and the Proxy methods send the same numbers
		 * as literals. Renumbering a constant without changing the matching literal routes calls
		 * to the wrong method.
		 */
		static final int TRANSACTION_getDataclassStatistics = 11;

		static final int TRANSACTION_doCheckAccount = 1;
		static final int TRANSACTION_doProvision = 2;
		static final int TRANSACTION_doSynchronize = 3;
		static final int TRANSACTION_doApplySettings = 4;
		static final int TRANSACTION_doChangePin = 5;
		static final int TRANSACTION_doUndoSettings = 6;
		static final int TRANSACTION_doResetApp = 7;
		static final int TRANSACTION_doUpdateApp = 8;
		static final int TRANSACTION_doRequestPin = 9;
		static final int TRANSACTION_doCheckUpdates = 10;
		static final int TRANSACTION_doGeneratePIN = 12;

		/**
		 * The same string is attached in the constructor, checked by enforceInterface and written
		 * as a literal by every Proxy method, so all of them must stay identical.
		 */
		private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.ISyncManager";

		public Stub() {
			// Registers this object so that queryLocalInterface in the same process returns it
			// directly.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from the same process gives the local object, so
		 * calls skip parceling entirely. Any other binder is wrapped in a Proxy that sends
		 * transactions.
		 */
		public static ISyncManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof ISyncManager))) {
				return (ISyncManager) iin;
			}
			return new Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case first checks the caller's interface token, then reads arguments in the order
		 * the Proxy wrote them. writeNoException is written before the result so that the client's
		 * readException finds the success marker ahead of the payload.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with the interface name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_doCheckAccount: {
				// enforceInterface throws a SecurityException when the token written by the caller
				// does not match the descriptor.
				data.enforceInterface(DESCRIPTOR);
				// The class loader lets readHashMap instantiate Parcelable or Serializable values
				// stored in the map.
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doCheckAccount(_arg0);
				reply.writeNoException();
				// A null result is sent as a null binder, and the Proxy's asInterface call then
				// returns null to the client.
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doProvision: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doProvision(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doSynchronize: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				// Turns the received binder into a local listener object or a proxy, using the
				// same asInterface rule as this class.
				ISyncProgressListener _arg1 = ISyncProgressListener.Stub.asInterface(data
						.readStrongBinder());
				IOperation _result = doSynchronize(_arg0, _arg1);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doApplySettings: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doApplySettings(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doChangePin: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doChangePin(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doUndoSettings: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doUndoSettings(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doResetApp: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doResetApp(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doUpdateApp: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doUpdateApp(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doRequestPin: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doRequestPin(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_doCheckUpdates: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = getClass().getClassLoader();
				Map _arg0 = data
						.readHashMap(cl);
				IOperation _result = doCheckUpdates(_arg0);
				reply.writeNoException();
				reply.writeStrongBinder(_result != null ? _result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_getDataclassStatistics: {
				data.enforceInterface(DESCRIPTOR);
				// Any nonzero int counts as true; for example, the Proxy sends 1 for force=true,
				// so the check 0 != 1 yields true.
				boolean _arg0 = 0 != data.readInt();
				String[] _result = getDataclassStatistics(_arg0);
				reply.writeNoException();
				// A null array is written with a marker that createStringArray on the client reads
				// back as null.
				reply.writeStringArray(_result);
				return true;
			}
			case TRANSACTION_doGeneratePIN: {
				data.enforceInterface(DESCRIPTOR);
				String _result = doGeneratePIN();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation: each call becomes one synchronous transaction on the wrapped
		 * remote binder.
		 */
		private static class Proxy implements ISyncManager {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the remote binder, not this wrapper, so passing the proxy to another
				// process hands over the original service binder.
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return "com.torsavio.android.sync.rpc.ISyncManager";
			}

			public IOperation doCheckAccount(Map config)
					throws RemoteException {
				// Parcels come from a pool; the finally block recycles both even when transact or
				// readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					// Flags of 0 make the call block until the service writes its reply. The
					// literal 1 must equal TRANSACTION_doCheckAccount.
					this.mRemote.transact(1, data, reply, 0);
					// If the service side wrote an exception into the reply, readException
					// rethrows it here; otherwise reading continues with the result.
					reply.readException();
					// The returned binder is wrapped through IOperation.Stub.asInterface, so a
					// same-process operation comes back as its local object.
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doProvision(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doSynchronize(Map config,
					ISyncProgressListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					// A null listener is sent as a null binder, matching the null-tolerant read in
					// onTransact.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doApplySettings(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doChangePin(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(5, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doUndoSettings(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(6, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doResetApp(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(7, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doUpdateApp(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(8, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doRequestPin(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(9, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public IOperation doCheckUpdates(Map config)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IOperation _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					data.writeMap(config);
					this.mRemote.transact(10, data, reply, 0);
					reply.readException();
					_result = IOperation.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public String[] getDataclassStatistics(boolean force)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String[] _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					// A boolean is encoded as an int because that is what the receiving side reads
					// back.
					data.writeInt(force ? 1 : 0);
					this.mRemote.transact(11, data, reply, 0);
					reply.readException();
					_result = reply.createStringArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public String doGeneratePIN() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken("com.torsavio.android.sync.rpc.ISyncManager");
					// Only the interface token is sent, since this call takes no arguments.
					this.mRemote.transact(12, data, reply, 0);
					reply.readException();
					// The result string is read directly from the reply and may be null if the
					// service returned null.
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}
	}
}
