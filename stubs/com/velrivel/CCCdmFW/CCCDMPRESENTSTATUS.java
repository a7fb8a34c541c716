/*
 * Stand-in for the note dispenser framework's CCCDMPRESENTSTATUS: the state and amount (in cents) of the last present.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

public class CCCDMPRESENTSTATUS {

	public USHORT usPresentState = new USHORT();
	public ULONG ulAmount = new ULONG();
}
