package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.PeriodPassProductFile;

import java.nio.ByteBuffer;

/**
 * Period Pass Product File
 *
 *
 * Offset   Size  Description
 * 26       1     Type expiration [4 msb's], Add time [4 lsb's]
 * 27       1     Add time [last byte]
 * 28       1     Is Negative [1 bit], Recharges Pending [3bits], Days [4 bits]
 * 29       1     Days [last byte]
 */
public class PeriodPassProductFileV3 extends ProductFileBaseV3 implements PeriodPassProductFile {

    public PeriodPassProductFileV3() {
        super();
        // A new file is stamped with the period-pass product type.
        setProductType((short)(Constants.ProductType.PERIOD_PASS.getProductType()));
    }

    public PeriodPassProductFileV3(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getTypeExpiration() {
        // The type expiration is the upper nibble of byte 26.
        return (byte) ((fileBytes.get(26) >>> 4) & 0xF);
    }

    @Override
    public void setTypeExpiration(byte typeExpiration) {
        //Bits 1-4
        byte wholeByte = fileBytes.get(26);
        // The caller must pass 0 to 15; the low nibble holding the add-time bits is kept.
        wholeByte = (byte)((wholeByte & 0xF) | (typeExpiration << 4));
        fileBytes.put(26, wholeByte);
    }

    @Override
    public short getAddTime() {
        //Get last 4 bits of byte 26
        byte wholeByte = fileBytes.get(26);
        // The add time is 12 bits: the low nibble of byte 26 followed by byte 27.
        wholeByte &= 0xF;

        //Get Next byte
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(27));
        return byteBuffer.getShort(0);
    }

    @Override
    public void setAddTime(short addTime) {
        //Get byte array of add time
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(addTime);

        //Set last 4 bits of 26th byte to have last 4 bits from add time's 1st byte
        byte wholeByte = fileBytes.get(26);
        // The type expiration nibble is kept, and bits 12 to 15 of the add time are dropped.
        wholeByte = (byte)((wholeByte & 0xF0) | (byteBuffer.get(0) & 0xF));
        fileBytes.put(26, wholeByte);

        //Set 27th byte to be the 2nd byte
        fileBytes.put(27, byteBuffer.get(1));
    }

    @Override
    public boolean getIsNegative() {
        byte wholeByte = fileBytes.get(28);
        // Byte 28 packs IsNegative (bit 7), recharges pending (bits 4 to 6) and the days high
        // nibble (bits 0 to 3).
        if ((wholeByte & (byte)0x80) == (byte)0x80) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setIsNegative(boolean isNegative) {
        byte wholeByte = fileBytes.get(28);

        if (isNegative) {
            wholeByte |= (byte)0x80;
        } else {
            // Clears only bit 7.
            wholeByte &= (byte)0x7F;
        }

        fileBytes.put(28, wholeByte);
    }

    @Override
    public byte getRechargesPending() {
        //Bits 2-4
        return (byte)((fileBytes.get(28) >>> 4) & 0x7);
    }

    @Override
    public void setRechargesPending(byte rechargesPending) {
        byte wholeByte = fileBytes.get(28);
        // Mask 0x8F keeps IsNegative and the days nibble while the count goes into bits 4 to 6,
        // from 0 to 7.
        wholeByte = (byte) ((wholeByte & 0x8F) | ((rechargesPending & 0x7) << 4));
        fileBytes.put(28, wholeByte);
    }

    @Override
    public short getDays() {
        //Get last 4 bits of byte 28
        byte wholeByte = fileBytes.get(28);
        // Days is 12 bits from the low nibble of byte 28 and byte 29. For example, 0x01 and 0x2C
        // give 300.
        wholeByte &= 0xF;

        //Get Next byte
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(29));
        return byteBuffer.getShort(0);
    }

    @Override
    public void setDays(short days) {
        //Get byte array of days
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(days);

        //Set last 4 bits of 28th byte to have last 4 bits from days's 1st byte
        byte wholeByte = fileBytes.get(28);
        // Bits 4 to 7 of byte 28 are kept, so IsNegative and recharges pending are preserved; days
        // above 4095 lose their top bits.
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0xF));
        fileBytes.put(28, wholeByte);

        //Set 29th byte to be the 2nd byte
        fileBytes.put(29, byteBuffer.get(1));
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += String.format("\tPeriod Pass - Type Exp: %d\n", getTypeExpiration() & 0xFF);
        result += String.format("\tPeriod Pass - Add time: %d\n", getAddTime() & 0xFFFF);
        result += String.format("\tPeriod Pass - Is Negative: %s\n", getIsNegative());
        result += String.format("\tPeriod Pass - Recharge Pending: %d\n", getRechargesPending() & 0xFF);
        result += String.format("\tPeriod Pass - Days: %d\n", getDays() & 0xFFFF);

        return result;
    }
}
