package com.pax.gl.commhelper;

import java.security.KeyStore;

/**
 * Trust source of SSL channels: the certificates a server is checked against.
 */
public interface ISslKeyStore {

    /**
     * @return the trusted certificates, or null for the platform's default trust
     */
    KeyStore getTrustStore();
}
