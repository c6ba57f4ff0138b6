package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The listener that QChipBridge.doQChip carries to the payment app as a binder: the interface,
 * its local Stub and the Proxy that wraps a remote binder.
 */
public interface QChipListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements QChipListener {
        private static final String DESCRIPTOR = "";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local listener itself when the binder lives in this process, else a Proxy over it.
         */
        public static QChipListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof QChipListener) {
                return (QChipListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements QChipListener {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
