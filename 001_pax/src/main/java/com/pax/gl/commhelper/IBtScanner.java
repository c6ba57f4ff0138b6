package com.pax.gl.commhelper;

/**
 * Bluetooth device scanner.
 */
public interface IBtScanner {

    /**
     * A device found by a scan.
     */
    interface IBtDevice {
        String getName();

        /**
         * @return the MAC address
         */
        String getIdentifier();

        int getRSSI();
    }

    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    /**
     * @param listener receives the devices found
     * @param timeout scan time in seconds
     */
    void start(IBtScannerListener listener, int timeout);

    void stop();
}
