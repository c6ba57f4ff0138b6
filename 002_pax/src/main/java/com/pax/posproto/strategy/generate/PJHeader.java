package com.pax.posproto.strategy.generate;

import com.pax.posproto.strategy.IPJHeader;

/**
 * The PJ header of IPJHeader, as its @ClassInterface(isSingleton = true) names it. Every header
 * rule is a default method of IPJHeader.
 */
public class PJHeader implements IPJHeader {
    private static final PJHeader INSTANCE = new PJHeader();

    private PJHeader() {
    }

    public static PJHeader getInstance() {
        return INSTANCE;
    }
}
