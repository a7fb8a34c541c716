/*
 * Stand-in for the note dispenser framework's CCCDMDENOMINATEDATA: notes per breakdown position.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.ULONG;

public class CCCDMDENOMINATEDATA {

	public ULONG[] aulCassetteValue = new ULONG[12];

	public CCCDMDENOMINATEDATA() {
		for (int i = 0; i < aulCassetteValue.length; i++) {
			aulCassetteValue[i] = new ULONG(0);
		}
	}
}
