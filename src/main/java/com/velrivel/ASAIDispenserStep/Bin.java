/*
 * Mutable data holder for one bin: type, status and four long counters.
 */
package com.velrivel.ASAIDispenserStep;

public class Bin {
		
	public int type, status;
		
		public long denomination, totalRemainingInCassette, totalDispensed, totalDispensedToCustomers;
		
}
