/*
 * Stand-in for the kiosk's step loader (the host program). Arguments NAME=VALUE set data
 * dictionary items; every other argument is a step parameter, run in order through one
 * ASAIDispenserStep. It prints each return code, then the given items with their values now.
 */
package com.velrivel.steploader;

import com.velrivel.ASAIDispenserStep.ASAIDispenserStep;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.util.CCTrcErrEx;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.util.ArrayList;
import java.util.List;

public class StepLoader implements IStepFramework {

	private final CCTrcErrEx trc = new CCTrcErrEx();

	public CCTrcErrEx getTrc() {
		return trc;
	}

	/**
	 * The stand-in devices raise no framework events, so there is nothing to hand a listener.
	 */
	public void registerForEvents(String framework, IStepEvent listener) {
	}

	public void deregisterForEvents(String framework, IStepEvent listener) {
	}

	public static void main(String[] args) {
		CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
		List<String> items = new ArrayList<String>();
		List<String> stepParameters = new ArrayList<String>();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (equals > 0) {
				items.add(arg.substring(0, equals));
				dataDictionary.SetDataItem(arg.substring(0, equals), arg.substring(equals + 1));
			} else {
				stepParameters.add(arg);
			}
		}
		ASAIDispenserStep step = new ASAIDispenserStep(new StepLoader());
		for (String stepParameter : stepParameters) {
			System.out.println("process(" + stepParameter + ") returned " + step.process(stepParameter));
		}
		for (String item : items) {
			PCHAR value = new PCHAR(5000);
			dataDictionary.GetDataItem(new PCHAR(item), value, new ULONG(0));
			System.out.println(item + "=" + value);
		}
	}
}
