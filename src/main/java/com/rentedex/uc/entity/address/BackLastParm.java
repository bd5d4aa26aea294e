/*
 * Pairs a last name and argument array with a current name and argument array, set together by the
 * constructor and changeable one at a time through setters.
 */
package com.rentedex.uc.entity.address;

public class BackLastParm {
	private String lastName;
	private String currentName;
	private String[] lastParm;
	private String[] currentParm;
	
	/**
	 * The arrays are kept as the same references passed in, so later changes the caller makes to
	 * them show through the getters.
	 */
	public BackLastParm(String lastName, String currentName, String[] lastParm, String[] currentParm) {
		super();
		this.lastName = lastName;
		this.currentName = currentName;
		this.lastParm = lastParm;
		this.currentParm = currentParm;
	}
	
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}

	public String[] getLastParm() {
		return lastParm;
	}

	public void setLastParm(String[] lastParm) {
		this.lastParm = lastParm;
	}

	public String[] getCurrentParm() {
		return currentParm;
	}

	public void setCurrentParm(String[] currentParm) {
		this.currentParm = currentParm;
	}
	
	
}
