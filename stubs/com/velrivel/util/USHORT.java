/*
 * Stand-in for the kiosk framework's USHORT value holder (an unsigned short passed by reference).
 */
package com.velrivel.util;

public class USHORT {

	private int value;

	public USHORT() {
	}

	public USHORT(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
