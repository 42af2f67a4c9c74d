/*
 * Extends the shared product file layout with stored-value fields at offsets 24 to 29 of the
 * inherited buffer. The no-argument constructor stamps the stored-value product type, while the
 * byte-array constructor keeps whatever type the given bytes already hold. Byte 29 is shared by a
 * negative flag and a four-bit threshold, and each of their setters preserves the other's bits.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.bean.Constants;

public class StoredValueProductFileV2 extends ProductFileBaseV2 implements StoredValueProductFile
{

    public StoredValueProductFileV2()
    {
        super();
        setProductType((short) Constants.ProductType.STORED_VALUE.getProductType());
    }

    public StoredValueProductFileV2(byte[] fileBytes)
    {
        super(fileBytes);
    }

    public int getRemainingValue()
    {
        return fileBytes.getShort(24) & 0xFFFF;
    }

    /**
     * Values above 65535 keep only their low 16 bits, so the getter returns the wrapped value.
     */
    public void setRemainingValue(int remainingValue)
    {
        short remainingValueShort = (short) (remainingValue & 0xFFFF);
        fileBytes.putShort(24, remainingValueShort);
    }

    public int getReplenishAmount()
    {
        return fileBytes.getShort(26) & 0xFFFF;
    }

    public void setReplenishAmount(int replenishAmount)
    {
        short replenishAmountShort = (short) (replenishAmount & 0xFFFF);
        fileBytes.putShort(26, replenishAmountShort);
    }

    public boolean getIsNegative()
    {
        return (fileBytes.get(29) & 0x10) == 0x10;
    }

    public void setIsNegative(boolean isNegative)
    {
        byte wholeByte = fileBytes.get(29);
        if(isNegative)
        {
            wholeByte |= 0x10;
        }
        else
        {
            wholeByte &= 0xEF;
        }

        fileBytes.put(29, wholeByte);
    }

    /**
     * Keeps bits 0 to 3 of byte 29, giving a value from 0 to 15.
     */
    public byte getThreshold()
    {
        byte wholeByte = fileBytes.get(29);
        wholeByte &= 0x0F;
        return wholeByte;
    }

    /**
     * Bits 4 to 7 of byte 29, including the negative flag, are kept, and threshold 0x1F is stored
     * as 15.
     */
    public void setThreshold(byte threshold)
    {
        byte wholeByte = fileBytes.get(29);
        wholeByte = (byte) ((wholeByte & 0xF0) | (threshold & 0x0F));
        fileBytes.put(29, wholeByte);
    }

    /**
     * Appends these four fields to the base description, each on its own tab-indented line.
     */
    public String toString()
    {
        String result = super.toString();
        result += String.format("\tStored Value - Remaining Val: %d\n", getRemainingValue() & 0xFFFF);
        result += String.format("\tStored Value - Replenish Amt: %d\n", getReplenishAmount() & 0xFFFF);
        result += String.format("\tStored Value - IsNegative: %s\n", getIsNegative());
        result += String.format("\tStored Value - Threshold: %d\n", getThreshold() & 0xFF);

        return result;
    }

}
