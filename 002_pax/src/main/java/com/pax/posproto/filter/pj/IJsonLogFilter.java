/*
 * Lets a command's JSON log text be rewritten by name; the default returns the message unchanged.
 */
package com.pax.posproto.filter.pj;

import com.pax.framework.compiler.annotation.host.ClassInterface;

@ClassInterface(".generate.JsonLogFilter")
public interface IJsonLogFilter {
	default String filter(String cmdName, String msg) {
		return msg;
	}
}
