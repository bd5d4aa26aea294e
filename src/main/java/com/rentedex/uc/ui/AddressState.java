/*
 * Static fields holding address-book state shared across the whole process.
 */
package com.rentedex.uc.ui;

public class AddressState {
	public static int currentLevel = 0;

	public static String currentAccountPath;

	public static String currentAccountId;
	
	public static String AddressPath;
}
