/*
 * Stand-in for the kiosk framework's LONG value holder (a long passed by reference).
 */
package com.velrivel.util;

public class LONG {

	private long value;

	public LONG() {
	}

	public LONG(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
