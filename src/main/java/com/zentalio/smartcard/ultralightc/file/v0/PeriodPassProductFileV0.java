package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.PeriodPassProductFile;

/**
 * Byte    7  6  5  4  3  2  1  0    purpose
 * [0]     x  x  x  x  x  x  x  x    loadSequenceNumber
 * [1]     x  x  x  x  x  x  x  x    rechargePending
 * [2-4]   x  x  x  x  x  x  x  x    typeExpirationDate, addTime
 * [5]     x  x  x  x  x  x  x  x    SequenceNumber
 * [6-7]   x  x  x  x  x  x  x  x    CRC
 * [8-15]  x  x  x  x  x  x  x  x    Validator ID
 */
public class PeriodPassProductFileV0 extends ProductFileBaseV0 implements PeriodPassProductFile {

    public PeriodPassProductFileV0() {
        super();
    }

    public PeriodPassProductFileV0(byte[] data) {
        super(data);
    }

    // Recharges Pending (binary 0-5, higher values not allowed)
    public short getRecharges_pending() {
        // Only bits 0-2 are stored, so 0 to 7 fit; values above 5 are not rejected here.
        return (short) (byte)(fileBytes.get(1) & 0b00000111);
    }
    public void setRecharges_pending(short rechargesPending) {
        short oldData = (short) (byte)(fileBytes.get(1) & 0b11111000);
        short newData = (short) (byte)(rechargesPending & 0b00000111);
        fileBytes.put(1, (byte) (newData | oldData));
    }

    public short getType_expiration() {
        // Type/expiration is the high nibble of byte 2; add time takes the low 12 bits of bytes
        // 2-3.
        return (short) (byte)((fileBytes.get(2) & 0b11110000) >>> 4);
    }
    public void setType_expiration(short typeExpiration) {
        short oldData = (short)(byte) (fileBytes.get(2) & 0b00001111);
        short newData = (short) (byte)((typeExpiration & 0b00001111) << 4);

        fileBytes.put(2,(byte)(newData | oldData));
    }

    public short getAdd_time() {
        return (short) (fileBytes.getShort(2) & 0b00001111_11111111);
    }
    public void setAdd_time(short addTime) {
        short newData = (short) (addTime & 0b00001111_11111111);
        // Keeping the top nibble of bytes 2-3 preserves the type/expiration field.
        short oldData = (short) (fileBytes.getShort(2) & 0b11110000_00000000);
        fileBytes.putShort(2,(short)(newData | oldData));
    }

    // Days (12-bit, bits 2-13 of bytes 4-5)
    public short getDays() {
        // Shift is applied before the mask, giving bits 2-13 of bytes 4-5. Byte 5's low 2 bits
        // hold the sequence number.
        return (short)(fileBytes.getShort(4) >>> 2 & 0b00001111_11111111);
    }
    public void setDays(short days) {
        short newData = (short)((days & 0b00001111_11111111) << 2);
        // Keeps bits 14-15 and the sequence number bits 0-1.
        short oldData = (short)(fileBytes.getShort(4) & 0b11000000_00000011);
        fileBytes.putShort(4, (short)(newData | oldData));
    }

    @Override
    public int getFileSize() {
        return UltralightPageLength.PRODUCT_A.getPageLength() * 4;
    }
}
