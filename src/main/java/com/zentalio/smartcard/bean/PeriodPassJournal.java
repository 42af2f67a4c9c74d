/*
 * Carries the fields a period pass use adds to a JournalBase entry, each read and written under
 * one fixed snake_case JSON name that the getter and setter of a pair share.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Journal entry for a period pass use.
 */
public class PeriodPassJournal extends JournalBase {

	private static final long serialVersionUID = 1L;
	/**
	 * A short, so a charge above 32767 cannot be held here, unlike the int charge of the stored
	 * ride entry.
	 */
	private short charge;
	private boolean firstUseFlag;
	private byte fareSet;
	private byte type;
	private byte designator;

	@JsonProperty("charge")
	public short getCharge() {
		return charge;
	}

	@JsonProperty("charge")
	public void setCharge(short charge) {
		this.charge = charge;
	}

	/**
	 * Named get rather than is; the annotation keeps the JSON key first_use_flag either way.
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
	public byte getFareSet() {
		return fareSet;
	}

	@JsonProperty("fare_set")
	public void setFareSet(byte fareSet) {
		this.fareSet = fareSet;
	}

	@JsonProperty("type")
	public byte getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(byte type) {
		this.type = type;
	}

	@JsonProperty("designator")
	public byte getDesignator() {
		return designator;
	}

	@JsonProperty("designator")
	public void setDesignator(byte designator) {
		this.designator = designator;
	}

}
