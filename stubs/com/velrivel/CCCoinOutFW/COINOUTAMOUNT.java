/*
 * Stand-in for the coin dispenser framework's COINOUTAMOUNT: an amount in cents.
 */
package com.velrivel.CCCoinOutFW;

import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

public class COINOUTAMOUNT {

	public PCHAR szCurrencyID = new PCHAR("USD");
	public ULONG ulAmount = new ULONG(0);
}
