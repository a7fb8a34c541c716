/*
 * Stand-in for the kiosk's sensors framework (a device): prints which light is switched on.
 */
package com.velrivel.ASAISensorsFW;

public class ASAISensorsFW {

	public short SetDispenserLightForDispensing() {
		System.out.println("LIGHT note dispenser on");
		return 0;
	}

	public short SetCoinDispenserLightForDispensing() {
		System.out.println("LIGHT coin dispenser on");
		return 0;
	}
}
