/*
 * Adds period-pass fields to the product record of ProductFileBaseV2, reading and writing the
 * inherited fileBytes buffer. Byte 26 carries a 4-bit type expiration above the top of a 12-bit
 * add time, which continues in byte 27. Byte 28 carries a negative flag, a 3-bit pending-recharge
 * count and the top of a 12-bit day count, which continues in byte 29. Each setter on a shared
 * byte reads it, clears only its own bits and writes it back, so the fields can be set in any
 * order.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.PeriodPassProductFile;

import java.nio.ByteBuffer;

public class PeriodPassProductFileV2 extends ProductFileBaseV2 implements PeriodPassProductFile {

    /**
     * Constructor for template - initialize new file
     */
    public PeriodPassProductFileV2() {
        setProductType((short)Constants.ProductType.PERIOD_PASS.getProductType());
    }

    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public PeriodPassProductFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getTypeExpiration() {
        return (byte) (fileBytes.get(26) >>> 4 & 0x0f);
    }

    @Override
    public void setTypeExpiration(byte typeExpiration) {
        byte mungedByte = fileBytes.get(26);
        // Only the low four bits of typeExpiration reach the high nibble, and the shift leaves the
        // add-time nibble untouched.
        mungedByte = (byte) ((mungedByte & 0x0f) | (typeExpiration << 4));
        fileBytes.put(26, mungedByte);
    }

    @Override
    public short getAddTime() {
        byte wholeByte = fileBytes.get(26);
        wholeByte &= 0xf;

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(wholeByte);
        bb.put(fileBytes.get(27));

        // The low nibble of byte 26 is the high byte, so bytes 0x3F and 0x20 give 0xF20, that is
        // 3872.
        return bb.getShort(0);
    }

    @Override
    public void setAddTime(short addTime) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(addTime);

        byte wholeByte = fileBytes.get(26);
        wholeByte = (byte) ((wholeByte & 0xf0) | (bb.get(0) & 0x0f));
        fileBytes.put(26, wholeByte);
        fileBytes.put(27, bb.get(1));
    }

    @Override
    public boolean getIsNegative() {
        return (fileBytes.get(28) & 0x80) == 0x80;
    }

    @Override
    public void setIsNegative(boolean isNegative) {
        byte wholeByte = fileBytes.get(28);

        // Setting or clearing bit 7 alone leaves the recharge count and the day bits of byte 28 as
        // they were.
        if(isNegative) {
            wholeByte |= 0x80;
        }
        else {
            wholeByte &= 0x7f;
        }

        fileBytes.put(28, wholeByte);
    }

    @Override
    public byte getRechargesPending() {
        // For byte 28 at 0xA3 this gives 2, while getIsNegative gives true and getDays, with byte
        // 29 at 0x10, gives 0x310, that is 784.
        return (byte) (fileBytes.get(28) >>> 4 & 0x07);
    }

    @Override
    public void setRechargesPending(byte rechargesPending) {
        byte mungedByte = fileBytes.get(28);
        mungedByte = (byte) ((mungedByte & 0x8f) | ((rechargesPending & 0x07) << 4));
        fileBytes.put(28, mungedByte);
    }

    @Override
    public short getDays() {
        byte wholeByte = fileBytes.get(28);
        wholeByte &= 0xf;

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(wholeByte);
        bb.put(fileBytes.get(29));

        return bb.getShort(0);
    }

    @Override
    public void setDays(short days) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(days);

        byte wholeByte = fileBytes.get(28);
        // Bits 12-15 of days are dropped, because the field is 12 bits wide.
        wholeByte = (byte) ((wholeByte & 0xf0) | (bb.get(0) & 0x0f));
        fileBytes.put(28, wholeByte);
        fileBytes.put(29, bb.get(1));
    }

    @Override
    public String toString() {
        String out = super.toString();

        out += String.format("\tPeriod Pass - Type Exp: %d\n", (getTypeExpiration() & 0x0ff));
        out += String.format("\tPeriod Pass - Add time: %d\n", (getAddTime() & 0xffff));
        out += String.format("\tPeriod Pass - Is Negative: %s\n", getIsNegative());
        out += String.format("\tPeriod Pass - Recharge Pending: %d\n", (getRechargesPending() & 0x0ff));
        out += String.format("\tPeriod Pass - Days: %d\n", (getDays() & 0xffff));

        return out;
    }
}
