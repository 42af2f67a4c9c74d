/*
 * Adds period-pass fields to the shared product layout in bytes 26 to 29, as two 16-bit halves
 * that each pack small fields above a 12-bit number. The high nibble of byte 26 is the expiration
 * type, and its low nibble together with byte 27 is the add time. Byte 28 holds a negative flag in
 * bit 7 and a three-bit pending recharge count in bits 4 to 6, and its low nibble together with
 * byte 29 forms the day count. Every setter preserves the neighbouring bits in the shared byte.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.PeriodPassProductFile;
import com.zentalio.smartcard.bean.Constants;

import java.nio.ByteBuffer;

public class PeriodPassProductFileV3 extends ProductFileBaseV3 implements PeriodPassProductFile
{

    public PeriodPassProductFileV3()
    {
        super();
        setProductType((short) Constants.ProductType.PERIOD_PASS.getProductType());
    }

    public PeriodPassProductFileV3(byte[] fileBytes)
    {
        super(fileBytes);
    }

    public byte getTypeExpiration()
    {
        return (byte) ((fileBytes.get(26) >>> 4) & 0x0F);
    }
    
    public void setTypeExpiration(byte typeExpiration)
    {
        byte wholeByte = fileBytes.get(26);
        wholeByte = (byte) ((wholeByte & 0x0F) | ((typeExpiration) << 4));
        fileBytes.put(26, wholeByte);
    }

    /**
     * Returns the low nibble of byte 26 times 256 plus byte 27, so the result is at most 4095.
     */
    public short getAddTime()
    {
        byte wholeByte = fileBytes.get(26);
        wholeByte &= 0x0F;

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(27));

        return byteBuffer.getShort(0);
    }

    public void setAddTime(short addTime)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(addTime);

        byte wholeByte = fileBytes.get(26);
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));
        fileBytes.put(26, wholeByte);
        fileBytes.put(27, byteBuffer.get(1));
    }

    public boolean getIsNegative()
    {
        return (fileBytes.get(28) & 0x80) == 0x80;
    }

    /**
     * The flag is bit 7 of byte 28, and clearing ANDs with 0x7F so the recharge count and days
     * keep their bits.
     */
    public void setIsNegative(boolean isNegative)
    {
        byte wholeByte = fileBytes.get(28);
        if(isNegative)
        {
            wholeByte |= 0x80;
        }
        else
        {
            wholeByte &= 0x7F;
        }

        fileBytes.put(28, wholeByte);
    }

    public byte getRechargesPending()
    {
        return (byte) ((fileBytes.get(28) >>> 4) & 0x07);
    }

    /**
     * Masking with 0x8F keeps bit 7 and the low nibble, and a count of 9 is masked to 1 and stored
     * as 0x10.
     */
    public void setRechargesPending(byte rechargesPending)
    {
        byte wholeByte = fileBytes.get(28);
        wholeByte = (byte) ((wholeByte & 0x8F) | ((rechargesPending & 0x07) << 4));
        fileBytes.put(28, wholeByte);
    }

    /**
     * Uses the same 12-bit layout as the add time, two bytes later: 0x3A at 28 and 0x5C at 29 give
     * 2652, and the 3 in the high nibble belongs to the flag and the recharge count.
     */
    public short getDays()
    {
        byte wholeByte = fileBytes.get(28);
        wholeByte &= 0x0F;

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(29));

        return byteBuffer.getShort(0);
    }

    /**
     * Bits of days above bit 11 are dropped, so 4096 is stored as 0.
     */
    public void setDays(short days)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(days);

        byte wholeByte = fileBytes.get(28);
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));
        fileBytes.put(28, wholeByte);
        fileBytes.put(29, byteBuffer.get(1));
    }

    /**
     * Appends the five period pass fields after the base description.
     */
    public String toString()
    {
        String result = super.toString();
        result += String.format("\tPeriod Pass - Type Exp: %d\n", getTypeExpiration() & 0xFF);
        result += String.format("\tPeriod Pass - Add time: %d\n", getAddTime() & 0xFFFF);
        result += String.format("\tPeriod Pass - Is Negative: %s\n", getIsNegative());
        result += String.format("\tPeriod Pass - Recharge Pending: %d\n", getRechargesPending() & 0xFF);
        result += String.format("\tPeriod Pass - Days: %d\n", getDays() & 0xFFFF);

        return result;
    }

}
