package com.asai.helpers;

import java.util.List;

/**
 * The cash-advance transaction of ASAICASHADV_TRANSACTION: what to pay out, and the notes paid.
 */
public class CATransaction {

	public float Total;
	public List<Dispensing> bills;

	public class Dispensing {
		public int denomination, numberOfNotes, position;
	}

	public String ToJSON() {
		
		return Translator.SerializeJSON(this);
	}
}
