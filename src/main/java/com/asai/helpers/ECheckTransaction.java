package com.asai.helpers;

import java.util.List;

/**
 * The e-check transaction of ASAIECHECK_TRANSACTION: what to pay out, and the notes paid.
 */
public class ECheckTransaction {

	public float Total;
	public List<Dispensing> bills;

	public class Dispensing {
		public int denomination, numberOfNotes, position;
	}

	public String ToJSON() {
		
		return Translator.SerializeJSON(this);
	}
}
