package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

/**
 * Product that stores a current monetary value, may be positive or negative.
 */
@JsonPropertyOrder(value= {"remaining_value", "replenish_amount", "is_negative", "threshold"})
public class StoredValueProduct extends ProductBase { 

	private static final long serialVersionUID = 8559825949770278568L;
	// The JsonPropertyOrder lists only the first four properties; the pay-as-you-go and bonus
	// fields come after them in no set order.
	@SerializedName("remaining_value")
	private int remainingValue;
	@SerializedName("replenish_amount")
	private int replenishAmount;
	@SerializedName("is_negative")
	private boolean isNegative;
	@SerializedName("threshold")
	private int threshold;
	// Stored and returned as given, with no range check.
	@SerializedName("pay_as_you_go_period_end_day")
	private int payAsYouGoPeriodEndDay;
	@SerializedName("bonus_ride_count")
	private int bonusRideCount;
	@SerializedName("pay_as_you_go_ride_count")
	private int payAsYouGoRideCount;
	
	/**
	 * @return the remainingValue
	 */
	@JsonProperty("remaining_value")
	public int getRemainingValue() {
		return remainingValue;
	}
	
	/**
	 * @param remainingValue the remainingValue to set
	 */
	@JsonProperty("remaining_value")
	public void setRemainingValue(int remainingValue) {
		this.remainingValue = remainingValue;
	}
	
	/**
	 * @return the replenishAmount
	 */
	@JsonProperty("replenish_amount")
	public int getReplenishAmount() {
		return replenishAmount;
	}
	
	/**
	 * @param replenishAmount the replenishAmount to set
	 */
	@JsonProperty("replenish_amount")
	public void setReplenishAmount(int replenishAmount) {
		this.replenishAmount = replenishAmount;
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

	/**
	 * @return the payAsYouGoPeriodEndDay
	 */
	@JsonProperty("pay_as_you_go_period_end_day")
	public int getPayAsYouGoPeriodEndDay() {
		return payAsYouGoPeriodEndDay;
	}

	/**
	 * @param payAsYouGoPeriodEndDay the payAsYouGoPeriodEndDay to set
	 */
	@JsonProperty("pay_as_you_go_period_end_day")
	public void setPayAsYouGoPeriodEndDay(int payAsYouGoPeriodEndDay) {
		this.payAsYouGoPeriodEndDay = payAsYouGoPeriodEndDay;
	}

	/**
	 * @return the bonusRideCount
	 */
	@JsonProperty("bonus_ride_count")
	public int getBonusRideCount() {
		return bonusRideCount;
	}

	/**
	 * @param bonusRideCount the bonusRideCount to set
	 */
	@JsonProperty("bonus_ride_count")
	public void setBonusRideCount(int bonusRideCount) {
		this.bonusRideCount = bonusRideCount;
	}

	/**
	 * @return the payAsYouGoRideCount
	 */
	@JsonProperty("pay_as_you_go_ride_count")
	public int getPayAsYouGoRideCount() {
		return payAsYouGoRideCount;
	}

	/**
	 * @param payAsYouGoRideCount the payAsYouGoRideCount to set
	 */
	@JsonProperty("pay_as_you_go_ride_count")
	public void setPayAsYouGoRideCount(int payAsYouGoRideCount) {
		this.payAsYouGoRideCount = payAsYouGoRideCount;
	}
	
}
