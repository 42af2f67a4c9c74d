/*
 * Carries a period-pass product on top of ProductBase, with its expiration type, add time, pending
 * recharges and day count. Gson uses the SerializedName keys on the fields and Jackson the
 * matching JsonProperty keys on the accessors.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

/**
 * Jackson emits these four keys first, in this order; other properties follow.
 */
@JsonPropertyOrder({
	"type_expiration", 
	"add_time", 
	"recharges_pending", 
	"days"
})
public class PeriodPassProduct extends ProductBase {
	
	private static final long serialVersionUID = -6084632784849343057L;

	@SerializedName(value = "type_expiration")
	private int typeExpiration;
	@SerializedName(value = "add_time")
	private int addTime;
	// recharges_pending is a plain int; the setter stores any value it is given, zero or negative
	// included.
	@SerializedName(value = "recharges_pending")
	private int rechargesPending;
	@SerializedName(value = "days")
	private int days;

	@JsonProperty("type_expiration")
	public int getTypeExpiration() {
		return typeExpiration;
	}

	@JsonProperty("type_expiration")
	public void setTypeExpiration(int typeExpiration) {
		this.typeExpiration = typeExpiration;
	}

	@JsonProperty("add_time")
	public int getAddTime() {
		return addTime;
	}

	@JsonProperty("add_time")
	public void setAddTime(int addTime) {
		this.addTime = addTime;
	}

	@JsonProperty("recharges_pending")
	public int getRechargesPending() {
		return rechargesPending;
	}

	@JsonProperty("recharges_pending")
	public void setRechargesPending(int rechargesPending) {
		this.rechargesPending = rechargesPending;
	}

	@JsonProperty("days")
	public int getDays() {
		return days;
	}

	@JsonProperty("days")
	public void setDays(int days) {
		this.days = days;
	}


}
