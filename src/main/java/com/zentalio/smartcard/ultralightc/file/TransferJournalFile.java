package com.zentalio.smartcard.ultralightc.file;

/**
 * Journal entry for a transfer charge, with the same layout contract as the stored ride journal.
 */
public interface TransferJournalFile extends JournalFile {

    // Manufacturer ID
    byte getMfgID();
    void setMfgID(byte mfgID);

    // Equipment type
    byte getEquipmentType();
    void setEquipmentType(byte equipmentType);

    // Charge (Uint16)
    short getCharge();
    void setCharge(short charge);

    // Charge timestamp (Uint32)
    int getTimestamp();
    void setTimestamp(int timestamp);

}
