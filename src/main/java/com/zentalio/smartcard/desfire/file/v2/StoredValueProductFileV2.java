/*
 * Maps stored-value product fields onto the fileBytes buffer of the product base class. The fields
 * are an unsigned 16-bit remaining value at 24, an unsigned 16-bit replenish amount at 26, and
 * byte 29, which packs a negative flag (bit 0x10) with a 4-bit threshold (the low nibble). The
 * no-argument constructor stamps the stored-value product type, and toString appends these fields
 * to the base class's text.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;

/**
 * Stored Value Product File
 *
 * Offset   Size  Description
 * 24       2     Remaining value
 * 26       2     Replenish Amount
 * 29       1     IsNegative / Threshold
 */
public class StoredValueProductFileV2 extends ProductFileBaseV2 implements StoredValueProductFile {

    public StoredValueProductFileV2() {
        super();
        // Runs after super() so that the base class has set up the buffer before the type is
        // written into it.
        setProductType((short)(Constants.ProductType.STORED_VALUE.getProductType()));
    }

    public StoredValueProductFileV2(byte[] fileBytes) {
        // Unlike the no-argument constructor, this one does not stamp the stored-value product
        // type.
        super(fileBytes);
    }

    @Override
    public int getRemainingValue() {
        // Masking reads the signed short as unsigned, so 0x8000 reads as 32768 rather than -32768.
        return (int)(fileBytes.getShort(24)) & 0xFFFF;
    }

    @Override
    public void setRemainingValue(int remainingValue) {
        // Only the low 16 bits are kept, so 65536 stores 0.
        short remainingValueShort = (short)(remainingValue & 0xFFFF);
        fileBytes.putShort(24, remainingValueShort);
    }

    public int getReplenishAmount() {
        return (int)(fileBytes.getShort(26)) & 0xFFFF;
    }

    public void setReplenishAmount(int replenishAmount) {
        short replenishAmountShort = (short)(replenishAmount & 0xFFFF);
        fileBytes.putShort(26, replenishAmountShort);
    }

    @Override
    public boolean getIsNegative() {
        byte wholeByte = fileBytes.get(29);
        // The negative flag is bit 0x10 of byte 29, which lies outside the threshold nibble.
        if ((wholeByte & (byte)0x10) == (byte)0x10) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setIsNegative(boolean isNegative) {
        byte wholeByte = fileBytes.get(29);

        if (isNegative) {
            wholeByte |= (byte)0x10;
        } else {
            // 0xEF clears only the flag bit and leaves the threshold and the other high bits
            // intact.
            wholeByte &= (byte)0xEF;
        }

        fileBytes.put(29, wholeByte);
    }

    public byte getThreshold() {
        byte wholeByte = fileBytes.get(29);

        // The threshold is the low nibble, 0..15.
        return (byte)(wholeByte & (byte)0x0F);
    }

    public void setThreshold(byte threshold) {
        byte wholeByte = fileBytes.get(29);
        // Keeps the high nibble, which holds the negative flag, and stores only the low four bits
        // of threshold: 0x1A is stored as 0xA.
        wholeByte = (byte)((wholeByte & (byte)0xF0) | (threshold & (byte)0x0F));
        fileBytes.put(29, wholeByte);
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += String.format("\tStored Value - Remaining Val: %d\n", getRemainingValue() & 0xFFFF);
        result += String.format("\tStored Value - Replenish Amt: %d\n", getReplenishAmount() & 0xFFFF);
        result += String.format("\tStored Value - IsNegative: %s\n", getIsNegative());
        result += String.format("\tStored Value - Threshold: %d\n", getThreshold() & 0xFF);

        return result;
    }
}
