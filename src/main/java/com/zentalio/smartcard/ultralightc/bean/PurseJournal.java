/*
 * Holds one purse journal entry with Jackson-bound accessors: two byte values, a deduction and a
 * raw timestamp, plus the inherited transaction type. getTimestampStr counts the seconds forward
 * from midnight on 1970-01-01. This gives the same wall-clock text as the UTC reading in the other
 * journals.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PurseJournal extends JournalBase {

    private static final long serialVersionUID = 9018572443124772476L;

    /**
     * Java bytes are signed, so values from 128 to 255 read back as -128 to -1.
     */
    private byte mfgID;
    private byte equipmentType;
    private short deduction;
    private int timestamp;

    @JsonProperty("mfg_id")
    public byte getMfgID() {
        return mfgID;
    }

    @JsonProperty("mfg_id")
    public void setMfgID(byte mfgID) {
        this.mfgID = mfgID;
    }

    @JsonProperty("equipment_type")
    public byte getEquipmentType() {
        return equipmentType;
    }

    @JsonProperty("equipment_type")
    public void setEquipmentType(byte equipmentType) {
        this.equipmentType = equipmentType;
    }

    @JsonProperty("deduction")
    public short getDeduction() {
        return deduction;
    }

    @JsonProperty("deduction")
    public void setDeduction(short deduction) {
        this.deduction = deduction;
    }

    @JsonProperty("timestamp")
    public int getTimestamp() {
        return timestamp;
    }

    @JsonProperty("timestamp")
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("timestamp_str")
    public String getTimestampStr() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
        LocalDateTime newDate = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
        // No zone or DST shift applies since LocalDateTime is zone-free; timestamp 3600 gives
        // "Thu, Jan 01, 1970 01:00:00 AM".
        newDate = newDate.plusSeconds(getTimestamp());
        return formatter.print(newDate);
    }

}
