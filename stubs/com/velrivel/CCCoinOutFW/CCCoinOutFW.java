/*
 * Stand-in for the coin dispenser framework (a device): simulated hoppers whose status and counts
 * come from the kiosk file when it is created. Amounts and hopper values are in cents.
 */
package com.velrivel.CCCoinOutFW;

import com.google.gson.JsonObject;
import com.velrivel.steploader.Kiosk;
import com.velrivel.steploader.Kiosk.Unit;
import com.velrivel.util.PULONG;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

import java.util.List;

public class CCCoinOutFW {

	/**
	 * What GetbStatus answers when the device reported its status.
	 */
	private static final short STATUS_REPORTED = 20;

	private final JsonObject status;
	private final List<Unit> hoppers;

	public CCCoinOutFW() {
		JsonObject coin = Kiosk.section("coin");
		status = coin.has("status") ? coin.getAsJsonObject("status") : new JsonObject();
		hoppers = Kiosk.units(coin);
	}

	public short Open() {
		return 0;
	}

	public short Close() {
		return 0;
	}

	public short GetbStatus(COINOUTSYSTEMSTATUS devStatus) {
		devStatus.usDevice.set(Kiosk.number(status, "usDevice"));
		devStatus.usSafeDoor.set(Kiosk.number(status, "usSafeDoor"));
		devStatus.usTransport.set(Kiosk.number(status, "usTransport"));
		devStatus.usDispenser.set(Kiosk.number(status, "usDispenser"));
		devStatus.usIntermediateStacker.set(Kiosk.number(status, "usIntermediateStacker"));
		devStatus.usOutputPosition.set(Kiosk.number(status, "usOutputPosition"));
		devStatus.usShutter.set(Kiosk.number(status, "usShutter"));
		return STATUS_REPORTED;
	}

	public short ReadCashUnitInfo(USHORT numberOfCashUnits) {
		numberOfCashUnits.set(hoppers.size());
		return 0;
	}

	public short GetCashUnitInfo(USHORT index, COINOUTCASHUNIT cashUnit) {
		Unit hopper = hoppers.get(index.get());
		cashUnit.usType.set(hopper.type);
		cashUnit.usStatus.set(hopper.status);
		cashUnit.usNumber.set(index.get());
		cashUnit.usNumPhysicalCUs.set(1);
		cashUnit.ulCount.set(hopper.count);
		cashUnit.ulValues.set(hopper.values);
		cashUnit.ulInitialCount.set(hopper.initial);
		cashUnit.szPhysicalPositionName.set(hopper.name);
		cashUnit.szCashUnitID.set(hopper.name);
		cashUnit.szCurrencyID.set("USD");
		return 0;
	}

	/**
	 * Coins per hopper, largest first from the type-4 hoppers; 0 when exact, else 1.
	 */
	public short Denominate(COINOUTAMOUNT amount, PULONG denominate, USHORT algorithm, USHORT mixNumber) {
		return (short) (coinsToTake(amount, denominate) == null ? 1 : 0);
	}

	/**
	 * Denominate, then counts the coins out of the hoppers.
	 */
	public short Dispense(COINOUTAMOUNT amount, PULONG denominate, USHORT algorithm, USHORT mixNumber) {
		long[] take = coinsToTake(amount, denominate);
		if (take == null) {
			return 1;
		}
		for (int i = 0; i < hoppers.size(); i++) {
			hoppers.get(i).count -= take[i];
		}
		return 0;
	}

	private long[] coinsToTake(COINOUTAMOUNT amount, PULONG denominate) {
		long[] take = Kiosk.breakdown(hoppers, 4, amount.ulAmount.get());
		for (int i = 0; take != null && i < hoppers.size(); i++) {
			denominate.set(i, new ULONG(take[i]));
		}
		return take;
	}
}
