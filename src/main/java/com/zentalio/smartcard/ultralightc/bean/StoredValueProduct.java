package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

/**
 * New Format Stored Value Information
 * 
 */
@JsonPropertyOrder("remaining_value")
public class StoredValueProduct extends ProductBase {

	/**
	 * Bump this only on an incompatible change to the serialized form.
	 */
	private static final long serialVersionUID = 9024509888977791018L;
	
	/**
	 * Gson uses this name. The Jackson accessors below use the same key, so both libraries agree
	 * on "remaining_value".
	 */
	@SerializedName("remaining_value")
	private int remainingValue;

	/**
	 * get the card's remaining value
	 * 
	 * @return remaining value
	 * 
	 */
	@JsonProperty("remaining_value")
	public int getRemainingValue() {
		return remainingValue;
	}

	/**
	 * set the card's remaining value
	 * 
	 * @param remaining value
	 * 
	 */
	@JsonProperty("remaining_value")
	public void setRemainingValue(int remainingValue) {
		this.remainingValue = remainingValue;
	}

}
