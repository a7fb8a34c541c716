/*
 * Gathers transaction fields and the bill and coin Dispenser records in one public object; ToJSON
 * passes this whole instance to Translator.SerializeJSON and returns its string.
 */
package com.velrivel.ASAIDispenserStep;

import com.asai.helpers.Translator;

public class TransactionTracking {

	public Dispenser BillDispenser;
	public Dispenser CoinDispenser;
	public String trnType;
	public String PAN;
	public double amount;
	public String localSeqNumber;
	public String reference;
	
	
	public String ToJSON() {
		
		return Translator.SerializeJSON(this);		
	}
	
	
}
