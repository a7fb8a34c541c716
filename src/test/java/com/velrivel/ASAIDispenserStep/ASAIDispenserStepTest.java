package com.velrivel.ASAIDispenserStep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.steploader.StepLoader;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ASAIDispenserStepTest {

	private static final String CASHIN = "ASAICASHIN_TRANSACTION";
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	@BeforeEach
	void clearTransactions() {
		for (String item : new String[] {CASHIN, "ASAICHARITY_CHANGE_END", "ASAIECHECK_TRANSACTION", "ASAICASHADV_TRANSACTION"}) {
			dataDictionary.SetDataItem(item, "");
		}
	}

	/** The step as the host stand-in creates it, on the given simulated kiosk. */
	private ASAIDispenserStep step(String kiosk) {
		System.setProperty("kiosk", kiosk);
		try {
			return new ASAIDispenserStep(new StepLoader());
		} finally {
			System.clearProperty("kiosk");
		}
	}

	/** JSON written with single quotes. */
	private static String json(String text) {
		return text.replace('\'', '"');
	}

	private String item(String name) {
		PCHAR value = new PCHAR(5000);
		dataDictionary.GetDataItem(new PCHAR(name), value, new ULONG(0));
		return value.getString();
	}

	private void run(ASAIDispenserStep step, String... stepParameters) {
		for (String stepParameter : stepParameters) {
			assertEquals(0, step.process(stepParameter), stepParameter);
		}
	}

	@Test
	void trDispensedByDenominationIsPresentedAndCounted() {
		dataDictionary.SetDataItem(CASHIN, json("{'type':'TR','total':23.75}"));
		run(step("stubs/kiosk.json"), "DISPENSEBYDEN", "PRESENT", "CASHDISPCOUNTERS", "COINDISPCOUNTERS");
		assertEquals(json("{'type':'TR','total':23.75,"
				+ "'bills':[{'denomination':1,'numberOfNotes':3,'position':0},{'denomination':20,'numberOfNotes':1,'position':3}],"
				+ "'coins':[{'denomination':25,'numberOfNotes':3,'position':3}]}"), item(CASHIN));
	}
}
