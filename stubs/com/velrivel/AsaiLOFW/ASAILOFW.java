/*
 * Stand-in for the kiosk's back-office framework: answers from the simulated kiosk file into the
 * data dictionary, as the back office would.
 */
package com.velrivel.AsaiLOFW;

import com.google.gson.JsonObject;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.steploader.Kiosk;

public class ASAILOFW {

	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	/**
	 * ASAILOFW_KIOSKPARAMETERS = {"Result":{name:value}}, the value left out for an unknown name.
	 */
	public short GetKioskParameters(String name) {
		JsonObject parameters = Kiosk.section("kioskParameters");
		JsonObject result = new JsonObject();
		if (parameters.has(name)) {
			result.add(name, parameters.get(name));
		}
		JsonObject answer = new JsonObject();
		answer.add("Result", result);
		dataDictionary.SetDataItem("ASAILOFW_KIOSKPARAMETERS", answer.toString());
		return (short) (parameters.has(name) ? 0 : 1);
	}

	/**
	 * ASAILOFW_BOSERVERPARAMETERS = {"Result":{"ParameterName":..,"ParameterValue":".."}}, or empty
	 * with a non-zero return for an unknown name.
	 */
	public short GetBOServerParameters(String name) {
		JsonObject parameters = Kiosk.section("serverParameters");
		if (!parameters.has(name)) {
			dataDictionary.SetDataItem("ASAILOFW_BOSERVERPARAMETERS", "");
			return 1;
		}
		JsonObject result = new JsonObject();
		result.addProperty("ParameterName", name);
		result.addProperty("ParameterValue", parameters.get(name).getAsString());
		JsonObject answer = new JsonObject();
		answer.add("Result", result);
		dataDictionary.SetDataItem("ASAILOFW_BOSERVERPARAMETERS", answer.toString());
		return 0;
	}

	/**
	 * ASAILOFW_BILLBREAKPATTERNS = {"Result":"<patterns as JSON text>"}, or empty with a non-zero
	 * return when the amount has no patterns.
	 */
	public short GetBillBreakPatterns(String amount) {
		JsonObject patterns = Kiosk.section("billBreakPatterns");
		if (!patterns.has(amount)) {
			dataDictionary.SetDataItem("ASAILOFW_BILLBREAKPATTERNS", "");
			return 1;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("Result", patterns.get(amount).toString());
		dataDictionary.SetDataItem("ASAILOFW_BILLBREAKPATTERNS", answer.toString());
		return 0;
	}
}
