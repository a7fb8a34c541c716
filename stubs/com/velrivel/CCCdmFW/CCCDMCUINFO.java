/*
 * Stand-in for the note dispenser framework's CCCDMCUINFO: the twelve cassette slots.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.SHORT;
import com.velrivel.util.USHORT;

public class CCCDMCUINFO {

	public USHORT usCount = new USHORT();
	public SHORT sRetractMax = new SHORT();
	public USHORT usRetractAct = new USHORT();
	public CCCDMCUDATA[] Cassette = new CCCDMCUDATA[12];

	public CCCDMCUINFO() {
		for (int i = 0; i < Cassette.length; i++) {
			Cassette[i] = new CCCDMCUDATA();
		}
	}
}
