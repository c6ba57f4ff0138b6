/*
 * Binder IPC contract with three calls: init, doTrans (which takes one string) and abortTrans. The
 * first two return strings. Stub is the service side: it registers under DESCRIPTOR, and
 * onTransact dispatches each incoming transaction code to the matching abstract method and writes
 * the result into the reply parcel. Proxy is the client side: each method writes the interface
 * token and arguments, calls transact with the matching code, then reads the exception status and
 * result in that order. asInterface chooses between the local object and a new Proxy, and a
 * process-wide default implementation can take over when transact returns false.
 */
package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface POSLinkBridge extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements POSLinkBridge {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both sides must share this value.
         */
        private static final String DESCRIPTOR = "";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching lets queryLocalInterface return this object for the same descriptor, so
            // in-process callers call it directly without parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an POSLinkBridge interface,
         * generating a proxy if needed.
         */
        public static POSLinkBridge asInterface(IBinder obj) {
            // A null binder gives null. Otherwise the result is the local object when it lives in
            // this process, or a new Proxy wrapping the remote binder.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof POSLinkBridge))) {
                return ((POSLinkBridge) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token before reading arguments and reads them in the order
            // Proxy wrote them. Codes not listed fall through to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.init();
                    // The no-exception marker goes before the result because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_doTrans: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.doTrans(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_abortTrans: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing follows the exception marker because Proxy's abortTrans reads only
                    // the exception status.
                    this.abortTrans();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements POSLinkBridge {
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
            public String init() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // When transact returns false and a default implementation is set, the call
                    // runs on that implementation and the reply is never read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().init();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool on every path,
                    // including the early return to the default implementation and a thrown
                    // RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String doTrans(String jsonStr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonStr);
                    // Same sequence as init, with the one string argument written after the token.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_doTrans, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().doTrans(jsonStr);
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
            public void abortTrans() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // On fallback, the default implementation's abortTrans runs and the method
                    // returns without reading a reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_abortTrans, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().abortTrans();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy instance, assigned only through
             * setDefaultImpl.
             */
            public static POSLinkBridge sDefaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Stub and Proxy use these same constants,
         * so changing one changes both sides of this process, but a peer built separately must use
         * the same numbers.
         */
        public static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 0;

        public static final int TRANSACTION_doTrans = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static final int TRANSACTION_abortTrans = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Can be set only once: any later call throws, even with a null impl. A null impl returns
         * false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(POSLinkBridge impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static POSLinkBridge getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public String init() throws RemoteException;

    public String doTrans(String jsonStr) throws RemoteException;

    public void abortTrans() throws RemoteException;

    /**
     * Implementation that does nothing: it returns null results and has no binder. It can be
     * passed to setDefaultImpl as a fallback.
     */
    class Default implements POSLinkBridge {
        @Override
        public String init() throws RemoteException {
            return null;
        }

        @Override
        public String doTrans(String jsonStr) throws RemoteException {
            return null;
        }

        @Override
        public void abortTrans() throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
