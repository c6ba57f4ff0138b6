package com.pax.poscomm.posapi.peripheries;

/**
 * Holder of the peripheral dex that NeptuneBase writes out: count fields poslinkCore0 ..
 * poslinkCore&lt;count-1&gt; of hex text. It holds no payload fields and count 0, so NeptuneBase
 * writes an empty POSLinkCore.dex.
 */
class POSLinkCore {
    int count = 0;
}
