/*
 * Stand-in for the terminal's device-access library (present only on the payment terminal). 002's
 * NeptuneBase looks this class up by name on the context class loader: when it is found, that
 * loader is the one that provides com.pax.api.PortManager. Nothing calls a member of it.
 */
package com.pax.dal.impl;

public class DALProxy {
}
