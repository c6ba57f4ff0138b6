package com.pax.gl.commhelper;

import java.security.KeyStore;

/**
 * Trust source of SSL channels: the certificates a server is checked against.
 */
public interface ISslKeyStore {

    /**
     * @param trustStore the certificates to trust, or null for the platform's trusted certificates
     */
    void setTrustStore(KeyStore trustStore);

    /**
     * @return the trusted certificates, or null for the platform's trusted certificates
     */
    KeyStore getTrustStore();
}
