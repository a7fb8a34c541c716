/*
 * Stand-in for the kiosk framework's PCHAR: a text buffer passed by reference.
 */
package com.velrivel.util;

public class PCHAR {

	private String value = "";

	public PCHAR(int size) {
	}

	public PCHAR(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	public void set(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
