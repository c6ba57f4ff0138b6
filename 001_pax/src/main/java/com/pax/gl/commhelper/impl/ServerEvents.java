package com.pax.gl.commhelper.impl;

/**
 * Events a server raises towards its listener; BleServer and BtServer post them to the main
 * looper and map each one to a listener method.
 */
class ServerEvents {

    enum EEvent {
        STARTED,
        CONNECTED,
        DISCONNECTED,
        SHUTTINGDOWN,
        STOPPED,
        ERROR,
    }

    private ServerEvents() {
    }
}
