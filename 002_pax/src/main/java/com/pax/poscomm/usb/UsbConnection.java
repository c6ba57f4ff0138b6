package com.pax.poscomm.usb;

import android.support.annotation.Keep;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;

/**
 * Base of the USB channels, which move raw buffers: requests are written as their bytes, and a
 * read fills the response's buffer within the response's timeout, or the CommCfg timeout when the
 * response sets none.
 */
@Keep
public abstract class UsbConnection extends BaseConnection {

    public UsbConnection(CommCfg commCfg) {
        super(commCfg);
    }

    public abstract int writeBuffer(byte[] buffer, int timeout);

    public abstract int readBuffer(byte[] buffer, int size, int timeout);

    @Override
    public int write(CommRequest request) {
        return writeBuffer(request.getData().getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET),
                commCfg.getTimeout());
    }

    @Override
    public int read(CommResponse response) {
        int timeout = response.getTimeout() > 0 ? response.getTimeout() : commCfg.getTimeout();
        return readBuffer(response.getRecvBuffer(), response.getRecvLength(), timeout);
    }

    /**
     * A USB link cannot tell whether bytes wait without reading them.
     */
    @Override
    public boolean ready() {
        return false;
    }
}
