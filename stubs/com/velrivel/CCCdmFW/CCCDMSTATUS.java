/*
 * Stand-in for the note dispenser framework's CCCDMSTATUS: the device's status.
 */
package com.velrivel.CCCdmFW;

import com.velrivel.util.SHORT;
import com.velrivel.util.USHORT;

public class CCCDMSTATUS {

	public SHORT sDevice = new SHORT();
	public SHORT sSafeDoor = new SHORT();
	public SHORT sCashUnits = new SHORT();
	public USHORT usTransportWay = new USHORT();
	public USHORT usShutter = new USHORT();
	public USHORT usCashTray = new USHORT();
	public USHORT usRetractAct = new USHORT();
}
