/*
 * Stand-in for the kiosk framework's trace: every line goes to standard error.
 */
package com.velrivel.util;

import java.util.Arrays;

public class CCTrcErrEx {

	public void traceEntry(int level, String text, Object... values) {
		System.err.println("TRACE " + level + " " + text + (values.length > 0 ? " " + Arrays.toString(values) : ""));
	}

	public void traceExit(int level, String text) {
		System.err.println("TRACE " + level + " " + text);
	}
}
