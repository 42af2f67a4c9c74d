package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.StoredRideJournalFile;
import com.zentalio.accountbased.desfire.file.v1.JournalFileBaseV1;

/**
 * Only the fields from byte 12 to byte 17 are laid out here; the other fields come from the
 * version 1 journal base.
 */
public class StoredRideJournalFileV2 extends JournalFileBaseV1 implements StoredRideJournalFile {

    public StoredRideJournalFileV2() {
        super();
    }

    public StoredRideJournalFileV2(byte[] bytes) {
        super(bytes);
    }

    /**
     * Get the charge amount of the last ride.
     *
     * @return unsigned short
     */
    @Override
    public int getCharge() {
        // Unsigned Short
        return fileBytes.getShort(12) & 0xffff;
    }

    /**
     * Set the charge amount  of the last ride.
     *
     * @param charge Unsigned short containing the charge amount of the last ride
     */
    @Override
    public void setCharge(int charge) {
        // Unsigned Short
        short chargeShort = (short) (charge & 0xffff);
        // Bytes 12-13 hold an unsigned charge of up to 65535, and larger values wrap.
        fileBytes.putShort(12, chargeShort);
    }


    /**
     * Get the remaining rides balance of purse1/stored ride [0-999]
     *
     * @return unsigned short in range 0-999
     */
    @Override
    public int getBalance() {
        // Unsigned Short
        return fileBytes.getShort(14) & 0xffff;
    }

    /**
     * Set the remaining rides balance of purse1/stored ride [0-999]
     *
     * @param balance Unsigned short in range  0-999]
     */
    @Override
    public void setBalance(int balance) {
        // Unsigned Short
        short balanceShort = (short) (balance & 0xffff);
        // The 0-999 range is not enforced; any value up to 65535 is stored as given.
        fileBytes.putShort(14, balanceShort);
    }


    /**
     * Get firstUse flag.
     * - 0 = false
     * - 1 = true
     *
     * @return a boolean (but mapped as 0/1 in the system)
     */
    @Override
    public boolean getFirstUseFlag() {
        // This file version has no first-use flag: bit 4 of byte 16 belongs to the fare set.
        return false;
    }

    /**
     * Get the Fare Set value
     * @return  value of desired fare set (cannot exceed 31) Byte value between 0-31
     */
    @Override
    public byte getFareSet() {
        // Bits 0-4 (value 0-31)
        byte wholeByte = fileBytes.get(16);
        return (byte) (wholeByte & 0x1f);
    }

    /**
     * Sets a value into the 5 bits of Fare Set.
     * Bytes 16 bits 0-4 (value 0-31)
     *
     * @param fareSet  value for the fare set.
     */
    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);
        // Clearing bits 0-4 keeps the type in bits 5-7 of the same byte.
        wholeByte &= 0xe0;
        wholeByte |= fareSet & 0x1f;
        fileBytes.put(16, wholeByte);
    }

    /**
     * Get value of the Type
     * Byte Bits 16 bits 5-7. (bit values)
     *
     * @return value between 0-7.
     */
    @Override
    public byte getType() {
        // Bits 5-7 (stores values 0-7)
        return (byte) ((fileBytes.get(16) >>> 5) & 0x7);
    }

    /**
     * Sets a value into the 3 bits of Type.
     * Byte 16,  bits 5-7. (bit values 0-7.)
     *
     * @param type value for operator tracks Purse1)
     */
    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(16);
        // Clearing bits 5-7 keeps the fare set in bits 0-4; a type of 9 is stored as 1.
        wholeByte &= 0x1f;
        wholeByte |= (type & 0x7) << 5;
        fileBytes.put(16, wholeByte);
    }

    /**
     * Get the Designator to where the ride is charged.
     * @return A byte for data 17 [purse 1 / stored ride].
     */
    @Override
    public byte getDesignator() {
        return (byte) (fileBytes.get(17) & 0xff);
    }

    /**
     * Set the Designator to where the ride is charged.
     * @param designator [purse 1 / stored ride] in range 0-255
     */
    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = (byte) (designator & 0xff);
        fileBytes.put(17, wholeByte);
    }

    /**
     * Set firstUse flag. Does nothing in this file version.
     */
    @Override
    public void setFirstUseFlag(boolean firstUseFlag) {

    }

}
