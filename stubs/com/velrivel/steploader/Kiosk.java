/*
 * Stand-in helper: reads the simulated kiosk (stubs/kiosk.json, or the file named by the system
 * property "kiosk") for the device and back-office stand-ins, and works out the breakdowns both
 * simulated dispensers pay. A missing section reads as empty.
 */
package com.velrivel.steploader;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Kiosk {

	/**
	 * A cassette or hopper. values is in cents; the kiosk file gives type, status, values, count
	 * and name, the counters start at zero.
	 */
	public static class Unit {
		public int type, status;
		public long values, count, initial, dispensed, presented, rejected, retracted, stacked, lastPresented;
		public String name = "";
	}

	public static JsonObject section(String name) {
		String file = System.getProperty("kiosk", "stubs/kiosk.json");
		try {
			JsonElement section = JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject().get(name);
			return section == null ? new JsonObject() : section.getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("kiosk file " + file + " can't be read", e);
		}
	}

	public static int number(JsonObject object, String key) {
		return object.has(key) ? object.get(key).getAsInt() : 0;
	}

	public static List<Unit> units(JsonObject device) {
		List<Unit> units = new ArrayList<Unit>();
		if (device.has("units")) {
			units.addAll(Arrays.asList(new Gson().fromJson(device.get("units"), Unit[].class)));
		}
		for (Unit unit : units) {
			unit.initial = unit.count;
		}
		return units;
	}

	/**
	 * Largest values first over the units of the given type: how many to take from each unit, or
	 * null when the amount (in cents) can't be paid exactly.
	 */
	public static long[] breakdown(List<Unit> units, int type, long amount) {
		long[] take = new long[units.size()];
		List<Unit> byValue = new ArrayList<Unit>(units);
		byValue.sort((a, b) -> Long.compare(b.values, a.values));
		for (Unit unit : byValue) {
			if (unit.type == type && unit.values > 0) {
				int index = units.indexOf(unit);
				take[index] = Math.min(unit.count, amount / unit.values);
				amount -= take[index] * unit.values;
			}
		}
		return amount == 0 ? take : null;
	}
}
