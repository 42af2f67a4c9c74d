/*
 * Declares a period pass journal entry; the builder fills a sample TRIP entry with charge 1.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface PeriodPassJournalFile extends JournalFile {
    byte getMfgID();
    void setMfgID(byte mfgID);

    byte getEquipmentType();
    void setEquipmentType(byte equipmentType);

    short getCharge();
    void setCharge(short charge);

    int getTimestamp();
    void setTimestamp(int timestamp);
}
