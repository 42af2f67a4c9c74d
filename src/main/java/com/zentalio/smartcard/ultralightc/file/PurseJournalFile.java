/*
 * Declares a purse journal entry recording a deduction, manufacturer ID, equipment type and
 * timestamp.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface PurseJournalFile extends JournalFile {
    byte getMfgID();
    void setMfgID(byte mfgID);

    byte getEquipmentType();
    void setEquipmentType(byte equipmentType);

    short getDeduction();
    void setDeduction(short deduction);

    int getTimestamp();
    void setTimestamp(int timestamp);
}
