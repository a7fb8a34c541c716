/*
 * Stand-in for the coin dispenser framework's COINOUTSYSTEMSTATUS: the device's status.
 */
package com.velrivel.CCCoinOutFW;

import com.velrivel.util.USHORT;

public class COINOUTSYSTEMSTATUS {

	public USHORT usDevice = new USHORT();
	public USHORT usSafeDoor = new USHORT();
	public USHORT usTransport = new USHORT();
	public USHORT usDispenser = new USHORT();
	public USHORT usIntermediateStacker = new USHORT();
	public USHORT usNumberOfExtras = new USHORT();
	public USHORT usOutputPosition = new USHORT();
	public USHORT usShutter = new USHORT();
}
