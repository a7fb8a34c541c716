/*
 * Drives ASAIDispenserStep through its step parameters against simulated kiosks and checks what it
 * writes back to the data dictionary. Each test puts a transaction as JSON into a dictionary item,
 * builds a step on a chosen kiosk file and runs step parameters in order through process. It then
 * compares the item read back, or the cash unit counters. The tests expect 0 when a step parameter
 * succeeds and 1 when it fails.
 */
package com.velrivel.ASAIDispenserStep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.asai.helpers.DispensingCounters;
import com.asai.helpers.Translator;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.steploader.StepLoader;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ASAIDispenserStepTest {

	private static final String CASHIN = "ASAICASHIN_TRANSACTION";
	private static final String ECHECK = "ASAIECHECK_TRANSACTION";
	private static final String CASHADV = "ASAICASHADV_TRANSACTION";
	/**
	 * The stub keeps its items in a static map, so this instance reads and writes the same items
	 * as the step's own dictionary.
	 */
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	@BeforeEach
	void clearTransactions() {
		// Because that store outlives each test, the transaction inputs and the charity item are
		// reset to "", which reads back the same as never set.
		for (String item : new String[] {CASHIN, "ASAICHARITY_CHANGE_END", ECHECK, CASHADV}) {
			dataDictionary.SetDataItem(item, "");
		}
	}

	/** The step as the host stand-in creates it, on the given simulated kiosk. */
	private ASAIDispenserStep step(String kiosk) {
		// The kiosk property picks the simulated kiosk file; it is set only while the step is
		// built and is cleared in finally so it cannot leak into later tests.
		System.setProperty("kiosk", kiosk);
		try {
			return new ASAIDispenserStep(new StepLoader());
		} finally {
			System.clearProperty("kiosk");
		}
	}

	/** JSON written with single quotes. */
	private static String json(String text) {
		// Every single quote becomes a double quote, so expected JSON needs no escaping but can
		// hold no apostrophe.
		return text.replace('\'', '"');
	}

	private String item(String name) {
		PCHAR value = new PCHAR(5000);
		// The stub fills value with the item's text, or "" when unset, and ignores the length
		// argument.
		dataDictionary.GetDataItem(new PCHAR(name), value, new ULONG(0));
		return value.getString();
	}

	/** The counters of every cash unit, as GETDISPCOUNTERSBEFOREDISPENSING saves them. */
	private DispensingCounters cashUnits(ASAIDispenserStep step) {
		run(step, "GETDISPCOUNTERSBEFOREDISPENSING");
		// The counters come back in cash unit order, so the tests read single units by list index.
		return (DispensingCounters) Translator.DeserializeJSON(item("ASAIDISPENSING_COUNTERS"), DispensingCounters.class);
	}

	private void run(ASAIDispenserStep step, String... stepParameters) {
		for (String stepParameter : stepParameters) {
			// The step parameter is the failure message, and the first non-zero result stops the
			// run.
			assertEquals(0, step.process(stepParameter), stepParameter);
		}
	}

	@Test
	void trDispensedByDenominationIsPresentedAndCounted() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':23.75}"));
		run(step("stubs/kiosk.json"), "DISPENSEBYDEN", "PRESENT", "CASHDISPCOUNTERS", "COINDISPCOUNTERS");
		// 3 x $1 + 1 x $20 = $23 in notes and 3 x 25 = 75 cents in coins make up 23.75.
		assertEquals(json("{'type':'TR','total':23.75,"
				+ "'bills':[{'denomination':1,'numberOfNotes':3,'position':0},{'denomination':20,'numberOfNotes':1,'position':3}],"
				+ "'coins':[{'denomination':25,'numberOfNotes':3,'position':3}]}"), item(CASHIN));
	}

	@Test
	void bbDispensedByPositionPaysTheFirstPatternAndTheCents() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'BB','total':20.5}"));
		run(step("stubs/kiosk.json"), "DISPENSEBYPOS", "PRESENT", "CASHDISPCOUNTERS", "COINDISPCOUNTERS");
		// The first pattern for 20 is one $20 note, and the 50 cents are two quarters.
		assertEquals(json("{'type':'BB','total':20.5,'bills':[{'denomination':20,'numberOfNotes':1,'position':3}],"
				+ "'coins':[{'denomination':25,'numberOfNotes':2,'position':3}]}"), item(CASHIN));
	}

	@Test
	void statusCommandsPayNothing() {
		for (String[] dryRun : new String[][] {{"{'type':'TR','total':23.75}", "STATUSFORTR"}, {"{'type':'BB','total':20.5}", "STATUSFORBB"}}) {
			dataDictionary.SetDataItem(CASHIN, json(dryRun[0]));
			run(step("stubs/kiosk.json"), dryRun[1], "CASHDISPCOUNTERS", "COINDISPCOUNTERS");
			// Gson leaves out null lists, so an item equal to its input shows that no bills or
			// coins were recorded.
			assertEquals(json(dryRun[0]), item(CASHIN), dryRun[1]);
		}
	}

	@Test
	void retractTakesThePresentedNotesIntoTheRetractCassette() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':23}"));
		ASAIDispenserStep step = step("stubs/kiosk.json");
		run(step, "DISPENSEBYDEN", "PRESENT", "RETRACT");
		// The 3 x $1 and 1 x $20 presented, 4 notes in all, are expected in the unit at index 5.
		assertEquals(4, cashUnits(step).items.get(5).totalRemainingInCassette);
	}

	@Test
	void charityChangeIsTakenOffATrTotal() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':23.75}"));
		dataDictionary.SetDataItem("ASAICHARITY_CHANGE_END", "0.75");
		run(step("stubs/kiosk.json"), "DISPENSEBYDEN", "PRESENT", "CASHDISPCOUNTERS", "COINDISPCOUNTERS");
		// The 0.75 of charity change leaves no coins to pay, while total still keeps the full
		// 23.75.
		assertEquals(json("{'type':'TR','total':23.75,"
				+ "'bills':[{'denomination':1,'numberOfNotes':3,'position':0},{'denomination':20,'numberOfNotes':1,'position':3}]}"), item(CASHIN));
	}

	/** The worn kiosk's hopper is at the low coin threshold, so driving it would fail the step. */
	@Test
	void coinlessKioskPaysAndCountsNoCoins() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':23.75}"));
		run(step("src/test/resources/worn.json"), "DISPENSEBYDEN", "PRESENT", "CASHDISPCOUNTERS", "COINDISPCOUNTERS");
		assertEquals(json("{'type':'TR','total':23.75,"
				+ "'bills':[{'denomination':1,'numberOfNotes':3,'position':0},{'denomination':20,'numberOfNotes':1,'position':3}]}"), item(CASHIN));
	}

	/**
	 * On the worn kiosk P1 would leave the $20 cassette at the low cash threshold and P2 needs the $10 cassette, which is empty;
	 * for 50, P2 needs a $50 cassette, which the kiosk lacks.
	 */
	@Test
	void patternsTheCassettesCannotServeAreSkipped() {
		for (String[] total : new String[][] {{"20", "4"}, {"50", "10"}}) {
			dataDictionary.SetDataItem(CASHIN, json("{'type':'BB','total':" + total[0] + "}"));
			run(step("src/test/resources/worn.json"), "DISPENSEBYPOS", "PRESENT", "CASHDISPCOUNTERS");
			// 20 gives 4 x $5 and 50 gives 10 x $5, both from position 1; total is a float, so
			// Gson writes 20 back as 20.0.
			assertEquals(json("{'type':'BB','total':" + total[0] + ".0,'bills':[{'denomination':5,'numberOfNotes':" + total[1] + ",'position':1}]}"),
					item(CASHIN));
		}
	}

	/** The only hopper holds quarters, enough to pass the evaluation but not to pay 10 cents. */
	@Test
	void coinsTheHoppersCannotPayFailTheStep() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':0.10}"));
		// Quarters cannot make exactly 10 cents, so the coin stub's Denominate and Dispense both
		// answer 1, and the step is expected to return 1.
		assertEquals(1, step("src/test/resources/quarters.json").process("DISPENSEBYDEN"));
	}

	@Test
	void patternWhoseBillsDoNotAddUpPaysNothing() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'BB','total':10}"));
		ASAIDispenserStep step = step("src/test/resources/worn.json");
		// The worn kiosk's pattern for 10 is expected to be refused, and counting afterwards still
		// succeeds with no bills recorded.
		assertEquals(1, step.process("DISPENSEBYPOS"));
		run(step, "CASHDISPCOUNTERS");
		assertEquals(json("{'type':'BB','total':10.0}"), item(CASHIN));
	}

	@Test
	void offlineNoteDispenserFailsUnlessThereIsNothingToPay() {
		ASAIDispenserStep step = step("src/test/resources/offline.json");
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':20}"));
		// The same step instance gives 1 for $20 and 0 for $0, so the total is read anew on each
		// process call.
		assertEquals(1, step.process("DISPENSEBYDEN"));
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':0}"));
		assertEquals(0, step.process("DISPENSEBYDEN"));
	}

	@Test
	void echeckIsDispensedPresentedCountedAndRetracted() {
		dataDictionary.SetDataItem(ECHECK, json("{'Total':40.0}"));
		ASAIDispenserStep step = step("stubs/kiosk.json");
		run(step, "STATUSFORECHECK", "ECHECKDISPENSBYDENCOMMAND", "ECHECKPRESENT");
		PrintStream out = System.out;
		ByteArrayOutputStream journal = new ByteArrayOutputStream();
		// The counter logging is captured from standard output and restored in finally so later
		// tests print normally.
		System.setOut(new PrintStream(journal));
		try {
			run(step, "ECHECKDISPCOUNTERS", "ECHECKRETRACT");
		} finally {
			System.setOut(out);
		}
		assertTrue(journal.toString().contains("JOURNAL 401052 LogCashUnitEx:"));
		// $40 is paid as 2 x $20 from position 3; the e-check item uses the capitalized Total
		// field of ECheckTransaction.
		assertEquals(json("{'Total':40.0,'bills':[{'denomination':20,'numberOfNotes':2,'position':3}]}"), item(ECHECK));
		// After ECHECKRETRACT the 2 presented notes are expected in the unit at index 5.
		assertEquals(2, cashUnits(step).items.get(5).totalRemainingInCassette);
	}

	@Test
	void echeckRejectPutsTheStackedNotesIntoTheRejectCassette() {
		dataDictionary.SetDataItem(ECHECK, json("{'Total':40.0}"));
		ASAIDispenserStep step = step("stubs/kiosk.json");
		run(step, "ECHECKDISPENSBYDENCOMMAND", "ECHECKREJECT");
		// The 2 stacked $20 notes never reached the customer and are expected in the unit at index
		// 0.
		assertEquals(2, cashUnits(step).items.get(0).totalRemainingInCassette);
	}

	@Test
	void cashAdvanceIsDenominatedDispensedPresentedAndCounted() {
		dataDictionary.SetDataItem(CASHADV, json("{'Total':60.0}"));
		run(step("stubs/kiosk.json"), "DENOMINATE", "CASHADVDISPENSEBYDEN", "CASHADVPRESENT", "CASHADVDISPCOUNTERS");
		// $60 is 3 x $20 from position 3.
		assertEquals(json("{'Total':60.0,'bills':[{'denomination':20,'numberOfNotes':3,'position':3}]}"), item(CASHADV));
	}

	@Test
	void denominateOfNothingFails() {
		dataDictionary.SetDataItem(CASHADV, json("{'Total':0.0}"));
		// A zero total has nothing to denominate and is expected to fail.
		assertEquals(1, step("stubs/kiosk.json").process("DENOMINATE"));
	}

	@Test
	void presentOfAnotherAmountThanTheTransactionFails() {
		dataDictionary.SetDataItem(CASHADV, json("{'Total':40.0}"));
		ASAIDispenserStep step = step("stubs/kiosk.json");
		run(step, "CASHADVDISPENSEBYDEN");
		dataDictionary.SetDataItem(CASHADV, json("{'Total':60.0}"));
		// The notes presented total 40.00 while the item now says 60.00, so the present is
		// expected to fail.
		assertEquals(1, step.process("CASHADVPRESENT"));
	}

	@Test
	void atmCountersBeforeAndAfterGiveTheNotesPaidBetween() {
		dataDictionary.SetDataItem(CASHADV, json("{'Total':60.0}"));
		run(step("stubs/kiosk.json"), "STATUSFORATM", "GETDISPCOUNTERSBEFOREDISPENSING", "CASHADVDISPENSEBYDEN", "CASHADVPRESENT",
				"GETDISPCOUNTERSAFTERDISPENSING");
		// Counting before and after the payout leaves the transaction showing the 3 x $20 paid
		// between.
		assertEquals(json("{'Total':60.0,'bills':[{'denomination':20,'numberOfNotes':3,'position':3}]}"), item(CASHADV));
	}

	/** The worn kiosk's $20 cassette holds 6 notes. */
	@Test
	void atmStatusFailsOnceALargeNoteCassetteIsDownToFive() {
		dataDictionary.SetDataItem(CASHADV, json("{'Total':20.0}"));
		ASAIDispenserStep step = step("src/test/resources/worn.json");
		run(step, "STATUSFORATM", "CASHADVDISPENSEBYDEN");
		// 6 - 1 = 5 notes remain in the $20 cassette after the payout, so the second status check
		// fails.
		assertEquals(1, step.process("STATUSFORATM"));
	}

	@Test
	void billsTakenEventSetsExit() {
		ASAIDispenserStep step = step("stubs/kiosk.json");
		// Event 10 with no data leaves exit false, while event 21 with "taken" sets it.
		assertEquals(0, step.onFrmEvent("CCCdmFW", 10, null));
		assertFalse(step.exit);
		assertEquals(0, step.onFrmEvent("CCCdmFW", 21, "taken".getBytes()));
		assertTrue(step.exit);
	}

	@Test
	void trackingRecordSerializesBothDispensersAndTheirBins() {
		TransactionTracking record = new TransactionTracking();
		record.trnType = "TR";
		record.amount = 23.75;
		record.BillDispenser = new Dispenser();
		record.BillDispenser.bin = new Bin[] {new Bin()};
		record.BillDispenser.bin[0].type = 3;
		record.BillDispenser.bin[0].denomination = 2000;
		record.BillDispenser.bin[0].totalDispensed = 1;
		record.CoinDispenser = new Dispenser();
		record.CoinDispenser.devStatus = 4;
		record.CoinDispenser.bin = new Bin[] {new Bin()};
		record.CoinDispenser.bin[0].denomination = 25;
		// Unset int fields still appear as 0, and the nested dispensers come before trnType and
		// amount, following the declaration order Gson writes in.
		assertEquals(json("{'BillDispenser':{'bin':[{'type':3,'status':0,'denomination':2000,'totalRemainingInCassette':0,'totalDispensed':1,"
				+ "'totalDispensedToCustomers':0}],'devStatus':0},'CoinDispenser':{'bin':[{'type':0,'status':0,'denomination':25,"
				+ "'totalRemainingInCassette':0,'totalDispensed':0,'totalDispensedToCustomers':0}],'devStatus':4},'trnType':'TR','amount':23.75}"),
				record.ToJSON());
	}
}
