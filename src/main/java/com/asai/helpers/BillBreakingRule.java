package com.asai.helpers;

/**
 * One bill-breaking pattern: how many notes of each kind make up Denomination. Rules sort
 * ascending by PatternName.
 */
public class BillBreakingRule implements Comparable<BillBreakingRule> {

	public String PatternName;
	public int Denomination;
	public int Bill_1, Bill_5, Bill_10, Bill_20, Bill_50;

	public int compareTo(BillBreakingRule other) {
		
		return PatternName.compareTo(other.PatternName);
	}
}
