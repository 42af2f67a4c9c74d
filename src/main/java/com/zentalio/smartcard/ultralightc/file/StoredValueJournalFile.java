package com.zentalio.smartcard.ultralightc.file;

/**
 * Journal entry for a stored value deduction, with the same fields as the stored ride journal
 * under different names.
 */
public interface StoredValueJournalFile extends JournalFile {

    // Manufacturer ID
    byte getMfgID();
    void setMfgID(byte mfgID);

    // Equipment type
    byte getEquipmentType();
    void setEquipmentType(byte equipmentType);

    // Deduction (Uint16)
    short getDeduction();
    void setDeduction(short deduction);

    // Deduction timestamp (Uint32)
    int getTimestamp();
    void setTimestamp(int timestamp);

}
