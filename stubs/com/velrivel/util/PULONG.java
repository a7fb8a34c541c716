/*
 * Stand-in for the kiosk framework's PULONG: an array of ULONG passed by reference.
 */
package com.velrivel.util;

import java.util.ArrayList;
import java.util.List;

public class PULONG {

	private final List<ULONG> values = new ArrayList<ULONG>();

	public PULONG(int size) {
		for (int i = 0; i < size; i++) {
			values.add(new ULONG(0));
		}
	}

	public ULONG get(int index) {
		return values.get(index);
	}

	public void set(int index, ULONG value) {
		values.set(index, value);
	}

	public String toString() {
		return values.toString();
	}
}
