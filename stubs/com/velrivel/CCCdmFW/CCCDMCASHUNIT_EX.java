/*
 * Stand-in for the note dispenser framework's CCCDMCASHUNIT_EX: one cash unit's extended counters.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

public class CCCDMCASHUNIT_EX {

	public PCHAR szUnitID = new PCHAR("");
	public ULONG ulCashInCount = new ULONG();
	public ULONG ulCount = new ULONG();
	public ULONG ulDispensedCount = new ULONG();
	public ULONG ulInitialCount = new ULONG();
	public ULONG ulPresentedCount = new ULONG();
	public ULONG ulRejectCount = new ULONG();
	public ULONG ulRetractedCount = new ULONG();
	public ULONG ulValues = new ULONG();
	public USHORT usNumber = new USHORT();
	public USHORT usNumPhysicalCUs = new USHORT();
	public USHORT usStatus = new USHORT();
	public USHORT usType = new USHORT();
}
