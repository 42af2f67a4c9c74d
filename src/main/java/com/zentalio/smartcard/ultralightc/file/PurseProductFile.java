package com.zentalio.smartcard.ultralightc.file;

/**
 * Accessors for a purse product; the deduction is declared Uint16 but carried in a signed short,
 * so values above 32767 read back negative.
 */
public interface PurseProductFile extends ProductFile {

    //Manufacturer ID
    short getMfgID();
    void setMfgID(short mfgID);

    // Equipment type
    short getEquipmentType();
    void setEquipmentType(short equipmentType);

    // Deduction (Uint16)
    short getDeduction();
    void setDeduction(short deduction);

    // Deduction timestamp (Uint32)
    int getTimestamp();
    void setTimestamp(int timestamp);

}
