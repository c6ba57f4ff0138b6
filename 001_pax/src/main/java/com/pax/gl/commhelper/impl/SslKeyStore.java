package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ISslKeyStore;

import java.security.KeyStore;

/**
 * Holds the certificates SSL channels trust; until one is set, the platform's trusted
 * certificates apply.
 */
class SslKeyStore implements ISslKeyStore {

    private volatile KeyStore trustStore;

    public SslKeyStore(Context context) {
    }

    @Override
    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    @Override
    public KeyStore getTrustStore() {
        return trustStore;
    }
}
