package com.pax.poscomm.posapi.peripheries;

/**
 * Holder of the peripheral dex that NeptuneBase writes out: count fields poslinkCore0 ..
 * poslinkCore&lt;count-1&gt; of hex text. The payload is hidden code of the product and is not
 * part of this source: written in its plainest form, with no payload fields and count 0, so
 * NeptuneBase writes an empty POSLinkCore.dex.
 */
class POSLinkCore {
    int count = 0;
}
