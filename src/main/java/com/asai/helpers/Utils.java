package com.asai.helpers;

import com.google.gson.JsonParser;

public class Utils {

	/**
	 * The back office answers {"Result":"[...]"}, the patterns as an escaped JSON string; this
	 * returns them as a plain JSON array.
	 */
	public static String SanitizeBBRules(String json) {
		
		return JsonParser.parseString(json).getAsJsonObject().get("Result").getAsString();
	}

	/**
	 * True when the bills of every rule add up to its Denomination.
	 */
	public static boolean VerifyBBRulesIntegrity(BillBreakingRule[] rules) {
		for (BillBreakingRule rule : rules) {
			int total = rule.Bill_1 + 5 * rule.Bill_5 + 10 * rule.Bill_10 + 20 * rule.Bill_20 + 50 * rule.Bill_50;
			if (total != rule.Denomination) {
				return false;
			}
		}
		return true;
	}
}
