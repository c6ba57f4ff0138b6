package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Starts bonding with a classic Bluetooth device. createBond is looked up on the given class,
 * because it was a hidden method before API 19.
 */
class BondHelper {

    private BondHelper() {
    }

    /**
     * @return what createBond returned: true when bonding has started
     */
    static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue != null && returnValue;
    }
}
