/*
 * Extends the journal base with values for a transfer entry: charge, trip count, a first-use flag,
 * fare set, type and designator. Each is exposed to Jackson under a snake_case key placed on both
 * its getter and its setter.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TransferJournal extends JournalBase {

	private static final long serialVersionUID = -2184559457911677508L;
	
	/**
	 * Only the accessors carry JSON names, so a library that reads fields directly, such as Gson,
	 * sees these Java field names instead.
	 */
	private int charge;
	private int transferTrips;
	private boolean firstUseFlag;
	private int fareSet;
	private int type;
	private int designator;
	
	@JsonProperty("charge")
	public int getCharge() {
		return charge;
	}
	@JsonProperty("charge")
	public void setCharge(int charge) {
		this.charge = charge;
	}
	@JsonProperty("transfer_trips")
	public int getTransferTrips() {
		return transferTrips;
	}
	@JsonProperty("transfer_trips")
	public void setTransferTrips(int transferTrips) {
		this.transferTrips = transferTrips;
	}
	/**
	 * The getter uses a get prefix for a boolean, so the annotation, not the method name, fixes
	 * the key as first_use_flag.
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
