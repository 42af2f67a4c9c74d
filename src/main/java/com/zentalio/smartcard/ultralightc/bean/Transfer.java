package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Transfer information structure
 * 
 */
@JsonPropertyOrder({"designator", "transfer_trips", "originating_direction", "originating_route", "expiration" })
public class Transfer extends ProductBase {

	// Bump this only on an incompatible change to the serialized form.
	private static final long serialVersionUID = 1785179460827272794L;

	// Gson writes this field as "transfer_designator", but Jackson writes it as "designator". JSON
	// from one library will not fill this field when read by the other.
	@SerializedName("transfer_designator")
	private short designator;
	@SerializedName("transfer_trips")
	private short transferTrips;
	@SerializedName("originating_direction")
	private short originating_direction;
	@SerializedName("originating_route")
	private int originating_route;
	@SerializedName("expiration")
	private int expiration;
	@SerializedName("balance")
	private int balance;

	/**
	 * returns the transfer designator which specifies the type of transfer
	 * 
	 * @return the transfer designator
	 */
	@Override
	@JsonProperty("designator")
	public short getDesignator() {
		return designator;
	}

	/**
	 * sets the transfer designator
	 * 
	 * @param the transfer designator
	 */
	@Override
	@JsonProperty("designator")
	public void setDesignator(short designator) {
		this.designator = designator;
	}

	/**
	 * gets the number of transfer trips remaining
	 * 
	 * @return the number of transfer trips remaining
	 */
	@JsonProperty("transfer_trips")
	public short getTransferTrips() {
		return transferTrips;
	}

	/**
	 * sets the number of transfer trips remaining
	 * 
	 * @param the number of transfer trips remaining
	 */
	@JsonProperty("transfer_trips")
	public void setTransferTrips(short transferTrips) {
		this.transferTrips = transferTrips;
	}

	// The non-bean accessor names only work because each getter and setter pair carries the same
	// explicit Jackson name.
	@JsonProperty("originating_direction")
	public short getoriginating_direction() {
		return originating_direction;
	}

	@JsonProperty("originating_direction")
	public void setoriginating_direction(short directory) {
		this.originating_direction = directory;
	}

	@JsonProperty("originating_route")
	public int getoriginating_route() {
		return originating_route;
	}

	@JsonProperty("originating_route")
	public void setoriginating_route(int routeNumber) {
		this.originating_route = routeNumber;
	}
	
	@JsonProperty("expiration")
	public int getExpiration() {
		return expiration;
	}

	// Whole seconds after 1970-01-01 00:00, read by getTimestampStr with no time zone applied.
	@JsonProperty("expiration")
	public void setExpiration(int expiration) {
		this.expiration = expiration;
	}

	// The method name says timestamp, but it formats the expiration field under the
	// "expiration_str" key.
	@JsonProperty("expiration_str")
	public String getTimestampStr() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
		// Adds seconds to a zone-less epoch, so the output is the same on every host, unlike the
		// journal timestamps. For example, 3600 prints "Thu, Jan 01, 1970 01:00:00 AM".
		LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0 , 0);
		LocalDateTime newDate = epoch.plusSeconds(getExpiration());
        return formatter.print(newDate);
	}

	/**
	 * get the card's remaining balance
	 * 
	 * @return remaining balance
	 * 
	 */
	@Override
	@JsonProperty("balance")
	public int getBalance() {
		return balance;
	}

	/**
	 * set the card's remaining balance
	 * 
	 * @param remaining balance
	 * 
	 */
	@Override
	@JsonProperty("balance")
	public void setBalance(int balance) {
		this.balance = balance;
	}
	
}
