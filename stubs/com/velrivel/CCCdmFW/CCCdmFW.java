/*
 * Stand-in for the note dispenser framework (a device): a simulated dispenser whose status and
 * cassettes come from the kiosk file when it is created. Amounts asked for are in whole dollars,
 * cassette values and presented amounts in cents. Breakdown position p is the p-th cassette of
 * type 3 in slot order. Dispensed notes wait in the stacker until Present or Reject.
 */
package com.velrivel.CCCdmFW;

import com.google.gson.JsonObject;
import com.velrivel.steploader.Kiosk;
import com.velrivel.steploader.Kiosk.Unit;
import com.velrivel.util.BOOL;
import com.velrivel.util.LONG;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

import java.util.ArrayList;
import java.util.List;

public class CCCdmFW {

	private final JsonObject status;
	private final List<Unit> cassettes;
	private int presentState;
	private long presentedAmount;
	private short presentResult;

	public CCCdmFW() {
		JsonObject cash = Kiosk.section("cash");
		status = cash.has("status") ? cash.getAsJsonObject("status") : new JsonObject();
		cassettes = Kiosk.units(cash);
	}

	public short Open() {
		return 0;
	}

	public short Close() {
		return 0;
	}

	public short GetStatus(CCCDMSTATUS devStatus, USHORT numberOfExtras) {
		devStatus.sDevice.set(Kiosk.number(status, "sDevice"));
		devStatus.sSafeDoor.set(Kiosk.number(status, "sSafeDoor"));
		devStatus.sCashUnits.set(Kiosk.number(status, "sCashUnits"));
		devStatus.usTransportWay.set(Kiosk.number(status, "usTransportWay"));
		devStatus.usShutter.set(Kiosk.number(status, "usShutter"));
		devStatus.usCashTray.set(Kiosk.number(status, "usCashTray"));
		devStatus.usRetractAct.set(Kiosk.number(status, "usRetractAct"));
		return 0;
	}

	public short GetCUInfo(CCCDMCUINFO cassInfo) {
		for (int i = 0; i < cassettes.size() && i < 12; i++) {
			Unit unit = cassettes.get(i);
			CCCDMCUDATA cassette = cassInfo.Cassette[i];
			cassette.usType.set(unit.type);
			cassette.usStatus.set(unit.status);
			cassette.usNumber.set(i);
			cassette.usNumPhysicalCUs.set(1);
			cassette.achPhysicalPositionName.set(unit.name);
			cassette.achUnitID.set(unit.name);
			cassette.ulCurrentTotalDispensed.set(unit.dispensed);
			cassette.ulCurrentTotalDispensedToCustomers.set(unit.presented);
			cassette.ulCurrentTotalRemainingInCassette.set(unit.count);
			cassette.ulInitialTotalInCassette.set(unit.initial);
			cassette.ulValues.set(unit.values);
		}
		return 0;
	}

	public short ReadCashUnitInfoEx(USHORT numberOfCashUnits) {
		numberOfCashUnits.set(cassettes.size());
		return 0;
	}

	public short GetCashUnitInfoEx(USHORT index, CCCDMCASHUNIT_EX cashUnit) {
		Unit unit = cassettes.get(index.get());
		cashUnit.usType.set(unit.type);
		cashUnit.usStatus.set(unit.status);
		cashUnit.usNumber.set(index.get());
		cashUnit.usNumPhysicalCUs.set(1);
		cashUnit.szUnitID.set(unit.name);
		cashUnit.ulValues.set(unit.values);
		cashUnit.ulCount.set(unit.count);
		cashUnit.ulInitialCount.set(unit.initial);
		cashUnit.ulDispensedCount.set(unit.dispensed);
		cashUnit.ulPresentedCount.set(unit.presented);
		cashUnit.ulRejectCount.set(unit.rejected);
		cashUnit.ulRetractedCount.set(unit.retracted);
		return 0;
	}

	/**
	 * With an amount, fills the breakdown largest notes first; with amount 0, checks the given
	 * breakdown against what the cassettes hold. 0 when it can be paid, else 1.
	 */
	public short Denominate(PCHAR currency, LONG amount, CCCDMDENOMINATEDATA denominate, USHORT algorithm) {
		return (short) (notesToTake(amount, denominate) == null ? 1 : 0);
	}

	/**
	 * Denominate, then moves the notes from the cassettes into the stacker.
	 */
	public short Dispense(PCHAR currency, LONG amount, CCCDMDENOMINATEDATA denominate, USHORT algorithm) {
		long[] take = notesToTake(amount, denominate);
		if (take == null) {
			return 1;
		}
		for (int i = 0; i < cassettes.size(); i++) {
			Unit unit = cassettes.get(i);
			unit.count -= take[i];
			unit.dispensed += take[i];
			unit.stacked += take[i];
		}
		return 0;
	}

	private long[] notesToTake(LONG amount, CCCDMDENOMINATEDATA denominate) {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < cassettes.size(); i++) {
			if (cassettes.get(i).type == 3) {
				positions.add(i);
			}
		}
		long[] take;
		if (amount.get() > 0) {
			take = Kiosk.breakdown(cassettes, 3, amount.get() * 100);
		} else {
			take = new long[cassettes.size()];
			long notes = 0;
			for (int p = 0; p < 12; p++) {
				long asked = denominate.aulCassetteValue[p].get();
				if (asked == 0) {
					continue;
				}
				if (p >= positions.size() || asked > cassettes.get(positions.get(p)).count) {
					return null;
				}
				take[positions.get(p)] = asked;
				notes += asked;
			}
			take = notes > 0 ? take : null;
		}
		if (take != null) {
			for (int p = 0; p < positions.size() && p < 12; p++) {
				denominate.aulCassetteValue[p].set(take[positions.get(p)]);
			}
		}
		return take;
	}

	/**
	 * Hands the stacker to the customer: presented counters up, state 1 and the amount in cents.
	 * 1 when the stacker is empty.
	 */
	public short Present(USHORT timeout) {
		long amount = 0;
		for (Unit unit : cassettes) {
			amount += unit.stacked * unit.values;
		}
		if (amount == 0) {
			presentResult = 1;
			return presentResult;
		}
		for (Unit unit : cassettes) {
			unit.presented += unit.stacked;
			unit.lastPresented = unit.stacked;
			unit.stacked = 0;
		}
		presentState = 1;
		presentedAmount = amount;
		presentResult = 0;
		return presentResult;
	}

	public short GetPresentStatus(CCCDMPRESENTSTATUS presentStatus, USHORT numberOfExtras) {
		presentStatus.usPresentState.set(presentState);
		presentStatus.ulAmount.set(presentedAmount);
		return 0;
	}

	public short GetPresentResult() {
		return presentResult;
	}

	/**
	 * Moves the stacked notes into the reject cassette (type 2).
	 */
	public short Reject() {
		long notes = 0;
		for (Unit unit : cassettes) {
			unit.rejected += unit.stacked;
			notes += unit.stacked;
			unit.stacked = 0;
		}
		cassetteOfType(2).count += notes;
		return 0;
	}

	/**
	 * Moves the notes last presented into the retract cassette (type 5); 1 when there are none.
	 */
	public short Retract() {
		long notes = 0;
		for (Unit unit : cassettes) {
			unit.retracted += unit.lastPresented;
			notes += unit.lastPresented;
			unit.lastPresented = 0;
		}
		cassetteOfType(5).count += notes;
		return (short) (notes == 0 ? 1 : 0);
	}

	private Unit cassetteOfType(int type) {
		return cassettes.stream().filter(unit -> unit.type == type).findFirst().orElseThrow();
	}

	public short GetCapabilitiesEx(CCCDMCAPABILITIES_EX capabilities) {
		capabilities.bShutter.set(true);
		capabilities.bShutterControl.set(true);
		return 0;
	}

	public short ADRS(CCCDMSTATUS devStatus, BOOL retract, ULONG result) {
		result.set(0);
		return 0;
	}

	public short HardwareReset() {
		return 0;
	}
}
