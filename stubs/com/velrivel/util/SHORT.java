/*
 * Stand-in for the kiosk framework's SHORT value holder (a short passed by reference).
 */
package com.velrivel.util;

public class SHORT {

	private short value;

	public SHORT() {
	}

	public SHORT(int value) {
		this.value = (short) value;
	}

	public short get() {
		return value;
	}

	public void set(int value) {
		this.value = (short) value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
