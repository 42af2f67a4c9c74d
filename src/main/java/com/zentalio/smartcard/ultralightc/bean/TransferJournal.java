package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Data structure for new format transfer journals
 * 
 */
public class TransferJournal extends JournalBase {

	/**
	 * Bump this only on an incompatible change to the serialized form.
	 */
	private static final long serialVersionUID = -7573879105861359642L;

	/**
	 * These are Java bytes and so signed: card values from 128 to 255 read back as negative
	 * numbers.
	 */
	private byte mfg_id;
	private byte equipment_type;
	private short charge;
	/**
	 * Whole seconds since 1970-01-01, the same unit as StoredValueJournal.
	 */
	private int time_stamp;

	/**
	 * gets the mfg_id
	 * 
	 * @return mfg_id
	 * 
	 */
	@JsonProperty("mfg_id")
	public byte getMfg_id() {
		return mfg_id;
	}

	/**
	 * sets the mfg_id
	 * 
	 * @param mfg_id
	 * 
	 */
	@JsonProperty("mfg_id")
	public void setMfg_id(byte mfg_id) {
		this.mfg_id = mfg_id;
	}

	/**
	 * gets the equipment type
	 * 
	 * @return equipment type
	 * 
	 */
	@JsonProperty("equipment_type")
	public byte getEquipment_type() {
		return equipment_type;
	}

	/**
	 * sets the equipment type
	 * 
	 * @param equipment_type
	 * 
	 */
	@JsonProperty("equipment_type")
	public void setEquipment_type(byte equipment_type) {
		this.equipment_type = equipment_type;
	}

	/**
	 * gets the charge
	 * 
	 * @return charge
	 * 
	 */
	@JsonProperty("charge")
	public short getCharge() {
		return charge;
	}

	/**
	 * sets the charge
	 * 
	 * @param charge
	 * 
	 */
	@JsonProperty("charge")
	public void setCharge(short charge) {
		this.charge = charge;
	}

	/**
	 * gets the timestamp
	 * 
	 * @return time_stamp
	 * 
	 */
	@JsonProperty("timestamp")
	public int getTimestamp() {
		return time_stamp;
	}

	/**
	 * sets the timestamp
	 * 
	 * @param time_stamp
	 * 
	 */
	@JsonProperty("timestamp")
	public void setTime_stamp(int time_stamp) {
		this.time_stamp = time_stamp;
	}

	/**
	 * gets the timestamp as a string
	 * 
	 * @return timestamp as a string
	 * 
	 */
	@JsonProperty("timestamp_str")
	public String getTimestampStr() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
        long timestampAsLong = getTimestamp();
        // Widen first, because an int times 1000 overflows past about 2.1 million seconds.
        long timestampAsMillis = timestampAsLong * 1000;
		// Read in UTC, since the card holds local time, so output is the same on every host: 0
		// prints "Thu, Jan 01, 1970 12:00:00 AM".
		LocalDateTime newDate = new LocalDateTime(timestampAsMillis, DateTimeZone.UTC);
        return formatter.print(newDate);
	}

}
