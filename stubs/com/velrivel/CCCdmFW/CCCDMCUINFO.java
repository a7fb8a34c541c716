/*
 * Stand-in for the note dispenser framework's CCCDMCUINFO: the twelve cassette slots.
 */
package com.velrivel.CCCdmFW;

public class CCCDMCUINFO {

	public CCCDMCUDATA[] Cassette = new CCCDMCUDATA[12];

	public CCCDMCUINFO() {
		for (int i = 0; i < Cassette.length; i++) {
			Cassette[i] = new CCCDMCUDATA();
		}
	}
}
