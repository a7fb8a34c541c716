/*
 * Stand-in for the note dispenser framework's CCCDMCAPABILITIES_EX: the device's capabilities.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.BOOL;

public class CCCDMCAPABILITIES_EX {

	public BOOL bShutter = new BOOL();
	public BOOL bShutterControl = new BOOL();
}
