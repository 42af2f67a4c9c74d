/*
 * Adds the period pass fields to a version-2 product record. Byte 26 holds a 4-bit expiration type
 * in its high nibble and the top four bits of a 12-bit add time whose low byte is byte 27. Byte 28
 * holds a negative flag in bit 7, a 3-bit pending recharge count in bits 4–6 and the top four bits
 * of a 12-bit day count, which byte 29 completes. Each setter reads the shared byte, swaps in only
 * its own bits and writes it back, so packed fields can be set in any order.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.PeriodPassProductFile;
import com.zentalio.smartcard.bean.Constants;

import java.nio.ByteBuffer;

public class PeriodPassProductFileV2 extends ProductFileBaseV2 implements PeriodPassProductFile {
    public PeriodPassProductFileV2() {
        this.setProductType((short) Constants.ProductType.PERIOD_PASS.getProductType());
    }

    public PeriodPassProductFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getTypeExpiration() {
        return (byte)((fileBytes.get(26) >>> 4) & (byte)0x0F);
    }

    @Override
    public void setTypeExpiration(byte typeExpiration) {
        byte wholeByte = fileBytes.get(26);

        wholeByte = (byte) (wholeByte & 0x0F | typeExpiration << 4);

        fileBytes.put(26, wholeByte);
    }

    @Override
    public short getAddTime() {
        byte wholeByte = fileBytes.get(26);
        // Add time ranges from 0 to 4095: the low nibble of byte 26 then byte 27, read big-endian,
        // so bytes 0x71 and 0x2C give 0x012C, which is 300.
        byte addTimeByte = (byte) (wholeByte & (byte) 0x0F);

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(addTimeByte);
        buffer.put(fileBytes.get(27));

        return buffer.getShort(0);
    }

    @Override
    public void setAddTime(short addTime) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(addTime);

        byte wholeByte = fileBytes.get(26);

        // 0xF0 keeps the expiration type; add time 0x1ABC would be stored as 0x0ABC, since only
        // the low nibble of its upper byte fits.
        wholeByte = (byte) (wholeByte & 0xF0 | (buffer.get(0) & (byte) 0x0F));

        fileBytes.put(26, wholeByte);
        fileBytes.put(27, buffer.get(1));
    }

    @Override
    public boolean getIsNegative() {
        // Bit 7 of byte 28 is a separate marker; the day count itself always reads as a
        // non-negative 12-bit value.
        return (fileBytes.get(28) & 0x80) == 0x80;
    }

    @Override
    public void setIsNegative(boolean isNegative) {

        byte wholeByte = fileBytes.get(28);

        if (isNegative) {
            wholeByte |= 0x80;
        } else {
            // 0x7F clears only bit 7, leaving the pending recharges and the day bits.
            wholeByte &= 0x7F;
        }

        fileBytes.put(28, wholeByte);
    }

    @Override
    public byte getRechargesPending() {
        return (byte) ((fileBytes.get(28) >>> 4) & (byte) 0x07);
    }

    @Override
    public void setRechargesPending(byte rechargesPending) {
        byte wholeByte = fileBytes.get(28);

        // 0x8F keeps the negative flag and the day bits; the count is limited to three bits, so
        // byte 0x85 with 2 becomes 0xA5.
        wholeByte = (byte) (wholeByte & 0x8F | (rechargesPending & (byte) 0x07) << 4);

        fileBytes.put(28, wholeByte);
    }

    @Override
    public short getDays() {
        byte wholeByte = fileBytes.get(28);
        // The low nibble of byte 28 supplies the high bits of the day count and byte 29 the low
        // byte; 0x83 and 0x10 give 0x0310, which is 784.
        byte daysByte = (byte) (wholeByte & (byte) 0x0F);

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(daysByte);
        buffer.put(fileBytes.get(29));

        return buffer.getShort(0);
    }

    @Override
    public void setDays(short days) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(days);

        byte wholeByte = fileBytes.get(28);

        // 0xF0 keeps the negative flag and recharge bits; days above 4095 lose their top bits.
        wholeByte = (byte) (wholeByte & 0xF0 | (buffer.get(0) & (byte) 0x0F));

        fileBytes.put(28, wholeByte);
        fileBytes.put(29, buffer.get(1));
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += String.format("\tPeriod Pass - Type Exp: %d\n", (this.getTypeExpiration() & 0xFF));
        result += String.format("\tPeriod Pass - Add time: %d\n", (this.getAddTime() & 0xFFFF));
        result += String.format("\tPeriod Pass - Is Negative: %s\n", this.getIsNegative());
        result += String.format("\tPeriod Pass - Recharge Pending: %d\n", (this.getRechargesPending() & 0xFF));
        result += String.format("\tPeriod Pass - Days: %d\n", (this.getDays() & 0xFFFF));

        return result;
    }
}
