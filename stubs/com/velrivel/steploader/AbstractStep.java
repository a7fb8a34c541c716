/*
 * Stand-in for the kiosk step loader's base class of a step.
 */
package com.velrivel.steploader;

public abstract class AbstractStep<T> {

	protected final String stepName;

	public AbstractStep(String stepName) {
		this.stepName = stepName;
	}

	public abstract int process(String stepParameter);
}
