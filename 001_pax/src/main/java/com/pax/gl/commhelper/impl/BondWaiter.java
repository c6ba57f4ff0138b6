package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

/**
 * Lets connect() wait for the end of a bonding attempt. The bond receiver calls setResultKnown()
 * when the bond state reaches BONDED or NONE; the device's own state is also read while waiting,
 * so a bond whose broadcast is missed still ends the wait.
 */
class BondWaiter {
    private boolean resultKnown = false;

    public synchronized void setResultUnKnown() {
        resultKnown = false;
    }

    public synchronized void setResultKnown() {
        resultKnown = true;
        notifyAll();
    }

    /**
     * Returns once the result is known, the device reports BOND_BONDED, or timeout ms have
     * passed. The device's state is read at least every 500 ms.
     */
    public synchronized void waitForResult(long timeout, BluetoothDevice device) throws InterruptedException {
        long endTime = System.currentTimeMillis() + timeout;
        while (!resultKnown) {
            if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                break;
            }
            long left = endTime - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(Math.min(left, 500));
        }
        resultKnown = true;
    }
}
