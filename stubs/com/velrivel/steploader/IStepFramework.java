/*
 * Stand-in for the kiosk step loader's services handed to a step.
 */
package com.velrivel.steploader;

import com.velrivel.util.CCTrcErrEx;

public interface IStepFramework {

	CCTrcErrEx getTrc();

	void registerForEvents(String framework, IStepEvent listener);

	void deregisterForEvents(String framework, IStepEvent listener);
}
