/*
 * Holds one fare record as a JSON bean: zones, originating and latest route, direction and fare,
 * ride count, balance, and two timestamps kept as seconds after 1970-01-01. TransitCard uses this
 * one type for its transfer, bonus pass and pay-as-you-go pass. Each field carries matching Gson
 * and Jackson key names, so both libraries map the same JSON shape. Two getters turn the second
 * counts into readable text, and equals and hashCode compare the same fifteen fields.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Transfer extends JsonBeanBase {

	private static final long serialVersionUID = -3989559548509568221L;

	/**
	 * Every field names its key twice, once for Gson and once for Jackson. A rename must change
	 * both annotations, or the two libraries will read different keys.
	 */
	@SerializedName("designator")
	@JsonProperty("designator")
	private short designator;
	
	@SerializedName("source_zone")
	@JsonProperty("source_zone")
	private short sourceZone;

	@SerializedName("destination_zone")
	@JsonProperty("destination_zone")
	private short destinationZone;

	/**
	 * Seconds after 1970-01-01 00:00. getExpirationTimeString narrows this to int before adding
	 * it, so values above Integer.MAX_VALUE wrap when converted.
	 */
	@SerializedName("expiration_time")
	@JsonProperty("expiration_time")
	private long expirationTime;

	/**
	 * Gson fills and writes this field directly. Jackson serializes the key through
	 * getExpirationTimeString, which ignores the field and formats expirationTime instead. equals
	 * and hashCode still compare the stored value.
	 */
	@SerializedName("expiration_time_str")
	@JsonProperty("expiration_time_str")
	private String expirationTimeString;

	@SerializedName("originating_route")
	@JsonProperty("originating_route")
	private int originatingRoute;

	@SerializedName("originating_direction")
	@JsonProperty("originating_direction")
	private byte originatingDirection;

	@SerializedName("originating_fare_paid")
	@JsonProperty("originating_fare_paid")
	private short originatingFarePaid;

	@SerializedName("latest_fare_paid")
	@JsonProperty("latest_fare_paid")
	private short latestFarePaid;

	@SerializedName("latest_route")
	@JsonProperty("latest_route")
	private int latestRoute;
	
	@SerializedName("latest_direction")
	@JsonProperty("latest_direction")
	private byte latestDirection;
	
	@SerializedName("ride_count")
	@JsonProperty("ride_count")
	private short rideCount;

	/**
	 * Seconds after 1970-01-01 00:00, formatted by getStartTimeString the same way as
	 * expirationTime.
	 */
	@SerializedName("start_time")
	@JsonProperty("start_time")
	private long startTime;
	
	/**
	 * Same split as expirationTimeString: Gson uses the stored value, while Jackson output comes
	 * from the computing getter.
	 */
	@SerializedName("start_time_str")
	@JsonProperty("start_time_str")
	private String startTimeString;
	
	@SerializedName("balance")
	@JsonProperty("balance")
	private int balance;

	public short getDesignator() {
		return designator;
	}

	public void setDesignator(short designator) {
		this.designator = designator;
	}

	public short getSourceZone() {
		return sourceZone;
	}

	public void setSourceZone(short sourceZone) {
		this.sourceZone = sourceZone;
	}

	public short getDestinationZone() {
		return destinationZone;
	}

	public void setDestinationZone(short destinationZone) {
		this.destinationZone = destinationZone;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public int getOriginatingRoute() {
		return originatingRoute;
	}

	public void setOriginatingRoute(int originatingRoute) {
		this.originatingRoute = originatingRoute;
	}

	public byte getOriginatingDirection() {
		return originatingDirection;
	}

	public void setOriginatingDirection(byte originatingDirection) {
		this.originatingDirection = originatingDirection;
	}

	public short getOriginatingFarePaid() {
		return originatingFarePaid;
	}

	public void setOriginatingFarePaid(short originatingFarePaid) {
		this.originatingFarePaid = originatingFarePaid;
	}

	public short getLatestFarePaid() {
		return latestFarePaid;
	}

	public void setLatestFarePaid(short latestFarePaid) {
		this.latestFarePaid = latestFarePaid;
	}

	public int getLatestRoute() {
		return latestRoute;
	}

	public void setLatestRoute(int latestRoute) {
		this.latestRoute = latestRoute;
	}

	public byte getLatestDirection() {
		return latestDirection;
	}

	public void setLatestDirection(byte latestDirection) {
		this.latestDirection = latestDirection;
	}

	public short getRideCount() {
		return rideCount;
	}

	public void setRideCount(short rideCount) {
		this.rideCount = rideCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	/**
	 * Adds the second count to a zone-free 1970-01-01 midnight, so the host time zone never shifts
	 * the result; month and day names follow the default locale. Example: 90061 seconds is one
	 * day, one hour, one minute and one second, printed as "Fri, Jan 02, 1970 01:01:01 AM". Zero
	 * prints the epoch itself, "Thu, Jan 01, 1970 12:00:00 AM", because hh shows midnight as 12.
	 */
	public String getExpirationTimeString() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
		LocalDateTime epoch = new LocalDateTime(1970,1,1, 0, 0, 0, 0);
		LocalDateTime newDate = epoch.plusSeconds((int)this.getExpirationTime());
		return formatter.print(newDate);
	}
	
	/**
	 * Same conversion as getExpirationTimeString, applied to startTime; for example, 3600 gives
	 * "Thu, Jan 01, 1970 01:00:00 AM".
	 */
	public String getStartTimeString() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
		LocalDateTime epoch = new LocalDateTime(1970,1,1, 0, 0, 0, 0);
		LocalDateTime newDate = epoch.plusSeconds((int)this.getStartTime());
		return formatter.print(newDate);
	}

	/**
	 * Combines exactly the fields that equals compares, so equal transfers hash alike; a field
	 * added to equals must be added here too. Each long is folded to int by XOR of its high and
	 * low halves, and a null string counts as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + balance;
		result = prime * result + designator;
		result = prime * result + destinationZone;
		result = prime * result + (int) (expirationTime ^ (expirationTime >>> 32));
		result = prime * result + ((expirationTimeString == null) ? 0 : expirationTimeString.hashCode());
		result = prime * result + latestDirection;
		result = prime * result + latestFarePaid;
		result = prime * result + latestRoute;
		result = prime * result + originatingDirection;
		result = prime * result + originatingFarePaid;
		result = prime * result + originatingRoute;
		result = prime * result + rideCount;
		result = prime * result + sourceZone;
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + ((startTimeString == null) ? 0 : startTimeString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain Transfer,
		// even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		Transfer other = (Transfer) obj;
		if (balance != other.balance)
			return false;
		if (designator != other.designator)
			return false;
		if (destinationZone != other.destinationZone)
			return false;
		if (expirationTime != other.expirationTime)
			return false;
		// Two null strings match; null against a non-null string does not.
		if (expirationTimeString == null) {
			if (other.expirationTimeString != null)
				return false;
		} else if (!expirationTimeString.equals(other.expirationTimeString))
			return false;
		if (latestDirection != other.latestDirection)
			return false;
		if (latestFarePaid != other.latestFarePaid)
			return false;
		if (latestRoute != other.latestRoute)
			return false;
		if (originatingDirection != other.originatingDirection)
			return false;
		if (originatingFarePaid != other.originatingFarePaid)
			return false;
		if (originatingRoute != other.originatingRoute)
			return false;
		if (rideCount != other.rideCount)
			return false;
		if (sourceZone != other.sourceZone)
			return false;
		if (startTime != other.startTime)
			return false;
		if (startTimeString == null) {
			if (other.startTimeString != null)
				return false;
		} else if (!startTimeString.equals(other.startTimeString))
			return false;
		return true;
	}
	
}
