/*
 * Holds the stored-value figures of a journal entry as plain ints and one flag, and maps each one
 * to a JSON key through Jackson annotations on its getter and setter.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StoredValueJournal extends JournalBase {

	private static final long serialVersionUID = 5222512548843256739L;
	private int deduction;
	private int balance;
	private boolean firstUseFlag;
	private int fareSet;
	private int type;
	private int designator;
	
	@JsonProperty("deduction")
	public int getDeduction() {
		return deduction;
	}
	
	@JsonProperty("deduction")
	public void setDeduction(int deduction) {
		this.deduction = deduction;
	}
	@JsonProperty("balance")
	public int getBalance() {
		return balance;
	}
	
	@JsonProperty("balance")
	public void setBalance(int balance) {
		this.balance = balance;
	}
	/**
	 * The getter uses the get prefix rather than is, and the annotation fixes the JSON key as
	 * first_use_flag.
	 */
	@JsonProperty("first_use_flag")
	public boolean getFirstUseFlag() {
		return firstUseFlag;
	}
	
	@JsonProperty("first_use_flag")
	public void setFirstUseFlag(boolean firstUseFlag) {
		this.firstUseFlag = firstUseFlag;
	}
	@JsonProperty("fare_set")
	public int getFareSet() {
		return fareSet;
	}
	
	@JsonProperty("fare_set")
	public void setFareSet(int fareSet) {
		this.fareSet = fareSet;
	}
	
	/**
	 * Exposed under the plain key "type", which is separate from the product_type key that selects
	 * product subclasses.
	 */
	@JsonProperty("type")
	public int getType() {
		return type;
	}
	
	@JsonProperty("type")
	public void setType(int type) {
		this.type = type;
	}
	@JsonProperty("designator")
	public int getDesignator() {
		return designator;
	}
	
	@JsonProperty("designator")
	public void setDesignator(int designator) {
		this.designator = designator;
	}
	
	
}
