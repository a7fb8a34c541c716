/*
 * Stand-in for the coin dispenser framework's COINOUTCASHUNIT: one hopper.
 */
package com.velrivel.CCCoinOutFW;

import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

public class COINOUTCASHUNIT {

	public USHORT usType = new USHORT();
	public USHORT usStatus = new USHORT();
	public USHORT usNumber = new USHORT();
	public USHORT usNumPhysicalCUs = new USHORT();
	public ULONG ulCount = new ULONG();
	public ULONG ulValues = new ULONG();
	public ULONG ulInitialCount = new ULONG();
	public ULONG ulMaximum = new ULONG();
	public ULONG ulMinimum = new ULONG();
	public PCHAR szPhysicalPositionName = new PCHAR("");
	public PCHAR szCashUnitID = new PCHAR("");
	public PCHAR szCurrencyID = new PCHAR("");
}
