/*
 * Stand-in for the kiosk framework's ULONG value holder (an unsigned long passed by reference).
 */
package com.velrivel.util;

public class ULONG {

	private long value;

	public ULONG() {
	}

	public ULONG(long value) {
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
