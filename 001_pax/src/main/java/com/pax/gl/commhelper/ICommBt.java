package com.pax.gl.commhelper;

/**
 * Bluetooth client channel, classic or low energy.
 */
public interface ICommBt extends IComm {

    /**
     * Write type of the BLE send characteristic.
     */
    enum WriteType {
        WRITE_TYPE_DEFAULT,
        WRITE_TYPE_NO_RESPONSE,
    }

    /**
     * Events of a BLE client's link.
     */
    interface IBleClientListener {
        void onPeerConnected();

        void onPeerDisconnected();
    }

    /**
     * @return bit mask of the write types the peer's send characteristic allows: 1 with response,
     * 2 without response; 0 for classic bluetooth
     */
    int getBleWriteTypeSupported();

    void setBleWriteType(WriteType writeType);
}
