/*
 * Holds one auto-load journal entry as a JSON bean, with six values and Jackson-annotated
 * accessors on top of the transaction type from JournalBase. getTimestampStr derives a readable
 * date from the raw seconds in timestamp. Jackson writes that date as timestamp_str next to the
 * raw value, so the two always agree for a given instance.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AutoLoadJournal extends JournalBase {
    private static final long serialVersionUID = -425105845466041057L;

    private short pkg_product_id;
    private boolean range_flag;
    private short pending_periods;
    private short autoload_return_code;
    private short load_sequence_number;
    /**
     * Whole seconds since 1970-01-01 00:00, read without a zone; getTimestampStr depends on this
     * unit.
     */
    private int timestamp;

    @JsonProperty("pkg_product_id")
    public short getPkg_product_id() {
        return pkg_product_id;
    }

    @JsonProperty("pkg_product_id")
    public void setPkg_product_id(short pkg_product_id) {
        this.pkg_product_id = pkg_product_id;
    }

    @JsonProperty("range_flag")
    public boolean isRange_flag() {
        return range_flag;
    }

    @JsonProperty("range_flag")
    public void setRange_flag(boolean range_flag) {
        this.range_flag = range_flag;
    }

    @JsonProperty("pending_periods")
    public short getPending_periods() {
        return pending_periods;
    }

    @JsonProperty("pending_periods")
    public void setPending_periods(short pending_periods) {
        this.pending_periods = pending_periods;
    }

    @JsonProperty("autoload_return_code")
    public short getAutoload_return_code() {
        return autoload_return_code;
    }

    @JsonProperty("autoload_return_code")
    public void setAutoload_return_code(short autoload_return_code) {
        this.autoload_return_code = autoload_return_code;
    }

    @JsonProperty("load_sequence_number")
    public short getLoad_sequence_number() {
        return load_sequence_number;
    }

    @JsonProperty("load_sequence_number")
    public void setLoad_sequence_number(short load_sequence_number) {
        this.load_sequence_number = load_sequence_number;
    }

    @JsonProperty("timestamp")
    public int getTimestamp() {
        return timestamp;
    }

    @JsonProperty("timestamp")
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Computed on every call with no backing field, so it follows every setTimestamp; for
     * timestamp 86400 it returns "Fri, Jan 02, 1970 12:00:00 AM", with day and month names in the
     * JVM's default locale.
     */
    @JsonProperty("timestamp_str")
    public String getTimestampStr() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a");
        long timestampAsLong = getTimestamp();
        // Widening to long before multiplying keeps large values from overflowing:
        // Integer.MAX_VALUE seconds becomes 2,147,483,647,000 ms, beyond int range.
        long timestampAsMillis = timestampAsLong * 1000;
        // Read in UTC, since the card holds local time, so the same timestamp prints the same on
        // every host.
        LocalDateTime newDate = new LocalDateTime(timestampAsMillis, DateTimeZone.UTC);
        return formatter.print(newDate);
    }
}
