/*
 * Holds one stored-ride journal entry with the same layout and date handling as PeriodPassJournal:
 * mfg_id, equipment_type, charge and time_stamp under Jackson keys, plus the inherited transaction
 * type. The field time_stamp reaches JSON as timestamp because getTimestamp and setTime_stamp
 * carry the same annotation. timestamp_str is derived from it on each read.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StoredRideJournal extends JournalBase {

    private static final long serialVersionUID = 8909351715965708325L;

    private short mfg_id;
    private short equipment_type;
    private short charge;
    /**
     * Seconds since 1970-01-01 00:00, as the millisecond scaling in getTimestampStr shows.
     */
    private int time_stamp;

    @JsonProperty("mfg_id")
    public short getMfg_id() {
        return mfg_id;
    }

    @JsonProperty("mfg_id")
    public void setMfg_id(short mfg_id) {
        this.mfg_id = mfg_id;
    }

    @JsonProperty("equipment_type")
    public short getEquipment_type() {
        return equipment_type;
    }

    @JsonProperty("equipment_type")
    public void setEquipment_type(short equipment_type) {
        this.equipment_type = equipment_type;
    }

    @JsonProperty("charge")
    public short getCharge() {
        return charge;
    }

    @JsonProperty("charge")
    public void setCharge(short charge) {
        this.charge = charge;
    }

    @JsonProperty("timestamp")
    public int getTimestamp() {
        return time_stamp;
    }

    @JsonProperty("timestamp")
    public void setTime_stamp(int time_stamp) {
        this.time_stamp = time_stamp;
    }
    
    @JsonProperty("timestamp_str")
    public String getTimestampStr() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
        long timestampAsLong = getTimestamp();
        // Multiplied as a long: 86400 becomes 86,400,000 ms and prints as "Fri, Jan 02, 1970
        // 12:00:00 AM", while negative values print dates before 1970.
        long timestampAsMillis = timestampAsLong * 1000;
        // Read in UTC, since the card holds local time, so the output is the same on every host.
        LocalDateTime newDate = new LocalDateTime(timestampAsMillis, DateTimeZone.UTC);
        return formatter.print(newDate);
    }

}
