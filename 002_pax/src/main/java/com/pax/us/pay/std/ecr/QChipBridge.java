/*
 * Binder IPC contract with three string-returning calls: doQChip, stopQChip and sendMsg. doQChip
 * also carries a QChipListener, sent as a binder so the service can call back into the caller.
 * Stub's onTransact checks the interface token, unpacks arguments in the order Proxy writes them,
 * runs the abstract method and writes a no-exception marker and the result. Proxy does the reverse
 * on the client side. A process-wide default implementation is used when transact returns false,
 * and asInterface returns the local object for in-process callers or a Proxy otherwise.
 */
package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface QChipBridge extends IInterface {
    /**
     * qchipListener may be null; Proxy then sends a null binder.
     */
    String doQChip(QChipListener qchipListener, String paramsJson) throws RemoteException;

    String stopQChip(String paramsJson) throws RemoteException;

    String sendMsg(String msg) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements QChipBridge {
        /**
         * Shared by both sides: Proxy writes it as the token, and onTransact enforces it before
         * reading arguments.
         */
        private static final String DESCRIPTOR = "";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object so queryLocalInterface with the same descriptor finds it,
            // letting asInterface skip the Proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an QChipBridge interface,
         * generating a proxy if needed.
         */
        public static QChipBridge asInterface(IBinder obj) {
            // A null binder gives null. Otherwise the result is the local object when it is in
            // this process, or a new Proxy around the remote binder.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof QChipBridge))) {
                return ((QChipBridge) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Arguments are read in the order Proxy writes them, and codes not listed go to
            // Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_doQChip: {
                    data.enforceInterface(DESCRIPTOR);
                    QChipListener _arg0;
                    // Rebuilds the listener from the binder Proxy wrote: the same object when
                    // in-process, or a QChipListener proxy otherwise. It must be read before the
                    // string to match the write order.
                    _arg0 = QChipListener.Stub.asInterface(data.readStrongBinder());
                    String _arg1;
                    _arg1 = data.readString();
                    String _result = this.doQChip(_arg0, _arg1);
                    // The exception status goes first because Proxy calls readException before
                    // readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_stopQChip: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.stopQChip(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_sendMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.sendMsg(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements QChipBridge {
            /**
             * Remote binder that every call is sent through. asBinder also returns it.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote) {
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
            public String doQChip(QChipListener qchipListener, String paramsJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder. Otherwise its binder is sent,
                    // which lets the receiving side call the listener back across processes.
                    _data.writeStrongBinder((((qchipListener != null)) ? (qchipListener.asBinder()) : (null)));
                    _data.writeString(paramsJson);
                    boolean _status = mRemote.transact(TRANSACTION_doQChip, _data, _reply, 0);
                    // When transact returns false and a fallback exists, the original listener and
                    // string go to the default implementation and the reply parcel is not read.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().doQChip(qchipListener, paramsJson);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // The finally block recycles both parcels on every path, including the
                    // fallback return and a thrown RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String stopQChip(String paramsJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(paramsJson);
                    // Same pattern as doQChip but with only the string argument.
                    boolean _status = mRemote.transact(TRANSACTION_stopQChip, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().stopQChip(paramsJson);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String sendMsg(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    // On fallback, the same message string goes to the default implementation.
                    boolean _status = mRemote.transact(TRANSACTION_sendMsg, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().sendMsg(msg);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Fallback shared by every Proxy in the process, set once through setDefaultImpl.
             */
            public static QChipBridge sDefaultImpl;
        }

        /**
         * Codes count from FIRST_CALL_TRANSACTION in method order and only have meaning together
         * with this descriptor. A peer built separately must use the same numbers.
         */
        public static final int TRANSACTION_doQChip = IBinder.FIRST_CALL_TRANSACTION + 0;

        public static final int TRANSACTION_stopQChip = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static final int TRANSACTION_sendMsg = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Assignable once: a second call throws even with a null argument, and a null argument
         * returns false without setting anything.
         */
        public static boolean setDefaultImpl(QChipBridge impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static QChipBridge getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation that does nothing: each call returns null and asBinder returns no binder. It
     * can serve as the setDefaultImpl fallback.
     */
    class Default implements QChipBridge {
        @Override
        public String doQChip(QChipListener qchipListener, String paramsJson) throws RemoteException {
            return null;
        }

        @Override
        public String stopQChip(String paramsJson) throws RemoteException {
            return null;
        }

        @Override
        public String sendMsg(String msg) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
