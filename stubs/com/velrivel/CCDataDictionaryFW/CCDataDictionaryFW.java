/*
 * Stand-in for the kiosk's data dictionary framework: one store of text items shared by every
 * instance in the process.
 */
package com.velrivel.CCDataDictionaryFW;

import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.util.concurrent.ConcurrentHashMap;

public class CCDataDictionaryFW {

	private static final ConcurrentHashMap<String, String> items = new ConcurrentHashMap<String, String>();

	public short SetDataItem(String name, String value) {
		items.put(name, value);
		return 0;
	}

	/**
	 * Puts the item's text into value, "" when the item was never set.
	 */
	public short GetDataItem(PCHAR name, PCHAR value, ULONG length) {
		value.set(items.getOrDefault(name.getString(), ""));
		return 0;
	}
}
