package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Data structure for new format journals
 * 
 */
public class StoredValueJournal extends JournalBase {

	/**
	 * Bump this only on an incompatible change to the serialized form; Java serialization rejects
	 * streams written with a different value.
	 */
	private static final long serialVersionUID = 9018572443124772476L;

	private short mfgID;
	private short equipmentType;
	private short deduction;
	/**
	 * Whole seconds since 1970-01-01; getTimestampStr multiplies by 1000 to get milliseconds.
	 */
	private int timestamp;

	/**
	 * gets the Manufacturing ID
	 * 
	 * @return mfgID
	 * 
	 */
	@JsonProperty("mfg_id")
	public short getMfgID() {
		return mfgID;
	}

	/**
	 * sets the Manufacturing ID
	 * 
	 * @param mfgID
	 * 
	 */
	@JsonProperty("mfg_id")
	public void setMfgID(short mfgID) {
		this.mfgID = mfgID;
	}

	/**
	 * gets the equipment type
	 * 
	 * @return equipmentType
	 * 
	 */
	@JsonProperty("equipment_type")
	public short getEquipmentType() {
		return equipmentType;
	}

	/**
	 * sets the equipment type
	 * 
	 * @param equipmentType
	 * 
	 */
	@JsonProperty("equipment_type")
	public void setEquipmentType(short equipmentType) {
		this.equipmentType = equipmentType;
	}

	/**
	 * gets the deduction
	 * 
	 * @return deduction
	 * 
	 */
	@JsonProperty("deduction")
	public short getDeduction() {
		return deduction;
	}

	/**
	 * sets the deduction
	 * 
	 * @param deduction
	 * 
	 */
	@JsonProperty("deduction")
	public void setDeduction(short deduction) {
		this.deduction = deduction;
	}

	/**
	 * gets the timestamp
	 * 
	 * @return timestamp
	 * 
	 */
	@JsonProperty("timestamp")
	public int getTimestamp() {
		return timestamp;
	}

	/**
	 * sets the timestamp
	 * 
	 * @param timestamp
	 * 
	 */
	@JsonProperty("timestamp")
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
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
        // Widen to long before multiplying, because an int times 1000 overflows for any value
        // above about 2.1 million seconds.
        long timestampAsLong = getTimestamp();
        long timestampAsMillis = timestampAsLong * 1000;
		// Read in UTC, since the card holds local time, so the same card prints the same
		// wall-clock time on every host: 86400 prints "Fri, Jan 02, 1970 12:00:00 AM".
		LocalDateTime newDate = new LocalDateTime(timestampAsMillis, DateTimeZone.UTC);
        return formatter.print(newDate);
	}

}
