package com.zentalio.smartcard.ultralightc.file;

/**
 * Journal entry for a stored ride charge; manufacturer and equipment type are byte-wide here,
 * unlike the short-wide purse accessors.
 */
public interface StoredRideJournalFile extends JournalFile {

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
