/*
 * Stand-in for the kiosk's journal framework: prints the message id and the text of the
 * ASAIDISPENSING_JOURNAL item to standard output.
 */
package com.velrivel.CCJournalFW;

import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

public class CCJournalFW {

	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	public short Write(int messageId) {
		PCHAR text = new PCHAR(5000);
		dataDictionary.GetDataItem(new PCHAR("ASAIDISPENSING_JOURNAL"), text, new ULONG(0));
		System.out.println("JOURNAL " + messageId + " " + text);
		return 0;
	}
}
