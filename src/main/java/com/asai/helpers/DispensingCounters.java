package com.asai.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of the counters of every cash unit, kept in the data dictionary between steps.
 */
public class DispensingCounters {

	public List<CassCounter> items = new ArrayList<CassCounter>();

	public class CassCounter {
		public int cassType;
		public long totalDispensed, totalDispensedToCustomers, totalRemainingInCassette, values;
	}

	public String ToJSON() {
		
		return Translator.SerializeJSON(this);
	}
}
