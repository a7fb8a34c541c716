/*
 * Stand-in for the kiosk step loader's event listener of a step.
 */
package com.velrivel.steploader;

public interface IStepEvent<T> {

	int onFrmEvent(String sender, int eventID, byte[] eventData);
}
