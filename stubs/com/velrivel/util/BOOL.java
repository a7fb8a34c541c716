/*
 * Stand-in for the kiosk framework's BOOL value holder (a boolean passed by reference).
 */
package com.velrivel.util;

public class BOOL {

	private boolean value;

	public BOOL() {
	}

	public BOOL(boolean value) {
		this.value = value;
	}

	public boolean get() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
