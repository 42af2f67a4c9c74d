/*
 * Declares an autoload journal record, which the loader picks when a journal's first byte equals
 * the AUTOLOAD transaction type.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface AutoLoadJournalFile extends JournalFile {
    short getPkg_product_id();

    void setPkg_product_id(short pkg_product_id);

    boolean getRange_flag();

    void setRange_flag(boolean range_flag);

    short getPending_periods();

    void setPending_periods(short pending_periods);

    short getAutoload_return_code();

    void setAutoload_return_code(short autoload_return_code);

    short getLoad_sequence_number();

    void setLoad_sequence_number(short load_sequence_number);

    /**
     * The builder stores Unix seconds plus the default zone's offset, so UTC+1 adds 3600.
     */
    int getTimestamp();

    void setTimestamp(int timestamp);

}
