/*
 * Carries an employee-pass product on top of ProductBase. Gson takes the key names from
 * SerializedName on the fields and Jackson from JsonProperty on the accessors, and both use the
 * same keys, so either library writes the same JSON names.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

/**
 * Jackson writes these three keys first, in this order, ahead of any other properties.
 */
@JsonPropertyOrder({
	"employee_id",
	"type_expiration",
	"add_time" 
})
public class EmployeePassProduct extends ProductBase {

	private static final long serialVersionUID = 4934329469404692807L;

	@SerializedName(value = "employee_id")
	private long employeeId;
	@SerializedName(value = "type_expiration")
	private int typeExpiration;
	@SerializedName(value = "add_time")
	private int addTime;

	@JsonProperty("employee_id")
	public long getEmployeeId() {
		return employeeId;
	}

	@JsonProperty("employee_id")
	public void setEmployeeId(long employeeId) {
		this.employeeId = employeeId;
	}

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


}
