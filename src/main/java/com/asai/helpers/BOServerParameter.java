package com.asai.helpers;

/**
 * The back office's answer to a server parameter request.
 */
public class BOServerParameter {

	public Parameter Result;

	public class Parameter {
		public String ParameterValue;
	}
}
