package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

/**
 * Product that stores a ride count
 */
@JsonPropertyOrder(value= {"remaining_rides", "recharge_rides", "is_negative", "threshold"})
public class StoredRideProduct extends ProductBase {

	private static final long serialVersionUID = 6692438085376053225L;
	// Three of these names are also listed in JsonPropertyOrder; the Gson and Jackson names have
	// to be kept in step by hand.
	@SerializedName("remaining_rides")
	private int remainingRides;
	@SerializedName("recharge_rides")
	private int rechargeRides;
	// Read and written as is_negative through getIsNegative and setIsNegative, not the isX form
	// used in ProductBase.
	@SerializedName("is_negative")
	private boolean isNegative;
	@SerializedName("threshold")
	private int threshold;
	
	
	/**
	 * @return the remainingRides
	 */
	@JsonProperty("remaining_rides")
	public int getRemainingRides() {
		return remainingRides;
	}
	
	/**
	 * @param remainingRides the remainingRides to set
	 */
	@JsonProperty("remaining_rides")
	public void setRemainingRides(int remainingRides) {
		this.remainingRides = remainingRides;
	}
	
	/**
	 * @return the rechargeRides
	 */
	@JsonProperty("recharge_rides")
	public int getRechargeRides() {
		return rechargeRides;
	}
	
	/**
	 * @param rechargeRides the rechargeRides to set
	 */
	@JsonProperty("recharge_rides")
	public void setRechargeRides(int rechargeRides) {
		this.rechargeRides = rechargeRides;
	}

	/**
	 * @return the isNegative
	 */
	@JsonProperty("is_negative")
	public boolean getIsNegative() {
		return isNegative;
	}

	/**
	 * @param isNegative the isNegative to set
	 */
	@JsonProperty("is_negative")
	public void setIsNegative(boolean isNegative) {
		this.isNegative = isNegative;
	}

	/**
	 * @return the threshold
	 */
	@JsonProperty("threshold")
	public int getThreshold() {
		return threshold;
	}

	/**
	 * @param threshold the threshold to set
	 */
	@JsonProperty("threshold")
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	
}
