/*
 * Pairs an array of Bin records with one device status code.
 */
package com.velrivel.ASAIDispenserStep;

public class Dispenser {

	public Bin[] bin;
	public int devStatus;	
}
