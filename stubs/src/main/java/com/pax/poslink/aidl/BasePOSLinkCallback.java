/*
 * Stand-in for the terminal library's completion callback (replacement).
 */
package com.pax.poslink.aidl;

public interface BasePOSLinkCallback<T> {
    void onFinish(T response);
}
