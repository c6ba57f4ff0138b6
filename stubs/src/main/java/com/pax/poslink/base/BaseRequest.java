/*
 * Stand-in for the terminal library's request base (replacement). T is the response the request
 * is answered with; each request packs itself into the ManageRequest the terminal reads (the
 * wrapper's log formatter calls the declared pack() by reflection).
 */
package com.pax.poslink.base;

import com.pax.poslink.ManageRequest;

public abstract class BaseRequest<T extends BaseResponse> {

    protected abstract ManageRequest pack();
}
