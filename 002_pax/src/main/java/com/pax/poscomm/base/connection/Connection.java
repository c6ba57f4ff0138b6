package com.pax.poscomm.base.connection;

import android.support.annotation.Keep;

/**
 * A link that opens and closes; connect returns 0 or more on success, a negative code on failure.
 */
@Keep
public interface Connection {

    int connect();

    void disconnect();
}
