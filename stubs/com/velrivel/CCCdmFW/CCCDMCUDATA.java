/*
 * Stand-in for the note dispenser framework's CCCDMCUDATA: one cassette's data.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.BOOL;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

public class CCCDMCUDATA {

	public USHORT usType = new USHORT();
	public USHORT usStatus = new USHORT();
	public USHORT usNumber = new USHORT();
	public USHORT usNumPhysicalCUs = new USHORT();
	public PCHAR achPhysicalPositionName = new PCHAR("");
	public PCHAR achUnitID = new PCHAR("");
	public BOOL bLowIndicator = new BOOL();
	public BOOL bStatus = new BOOL();
	public ULONG ulCurrentTotalDispensed = new ULONG();
	public ULONG ulCurrentTotalDispensedToCustomers = new ULONG();
	public ULONG ulCurrentTotalRemainingInCassette = new ULONG();
	public ULONG ulInitialTotalInCassette = new ULONG();
	public ULONG ulValues = new ULONG();
}
