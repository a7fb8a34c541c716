/*
 * Converts objects to and from JSON text through one shared Gson instance, which the ToJSON
 * methods and the tests use.
 */
package com.asai.helpers;

import com.google.gson.Gson;

public class Translator {

	private static final Gson gson = new Gson();

	public static String SerializeJSON(Object object) {
		
		return gson.toJson(object);
	}

	/**
	 * An empty string gives null.
	 */
	public static Object DeserializeJSON(String json, Class<?> type) {
		
		return gson.fromJson(json, type);
	}
}
