package com.asai.helpers;

import java.util.List;

/**
 * The TR/BB transaction of ASAICASHIN_TRANSACTION: what to pay out, and the notes and coins paid.
 */
public class Transaction {

	public String type;
	public float total;
	public List<Dispensing> bills;
	public List<Dispensing> coins;

	public class Dispensing {
		public int denomination, numberOfNotes, position;
	}

	public String ToJSON() {
		
		return Translator.SerializeJSON(this);
	}
}
