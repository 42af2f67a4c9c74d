/*
 * Reads and writes the fields of an autoload journal record held in the inherited fileBytes
 * buffer, on top of the journal layout from JournalFileBaseV1. The no-argument constructor builds
 * a new record tagged with the autoload transaction type. The byte-array constructor wraps data
 * read from a card. Byte 12 packs three fields, so each setter for it reads the byte, clears only
 * its own bits and writes it back, leaving the neighbouring fields intact.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.AutoLoadJournalFile;
import com.zentalio.smartcard.desfire.file.v1.JournalFileBaseV1;

public class AutoLoadJournalFileV2 extends JournalFileBaseV1 implements AutoLoadJournalFile {

    /**
     * Constructor for template - initialize new file
     */
    public AutoLoadJournalFileV2() {
        setTransactionType((short)TransactionType.AUTOLOAD.getTransactionType());
    }

    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public AutoLoadJournalFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return 2;
    }

    @Override
    public boolean getRangeFlag() {
        // The flag is bit 7 of byte 12, so a byte of 0xA5 gives true.
        return (fileBytes.get(12) & 0x80) == 0x80;
    }

    @Override
    public void setRangeFlag(boolean rangeFlag) {

    }

    @Override
    public byte getPendingPeriods() {
        // The byte is sign-extended before the shift, so the 0x07 mask is what limits the result
        // to bits 6-4: 0xA5 gives 2.
        return (byte) (fileBytes.get(12) >>> 4 & 0x07);
    }

    @Override
    public void setPendingPeriods(byte pendingPeriods) {
        byte mungedByte = fileBytes.get(12);
        // The 0x8f mask keeps the flag bit and the low nibble, and only the low three bits of
        // pendingPeriods are stored.
        mungedByte = (byte) ((mungedByte & 0x8f) | ((pendingPeriods & 0x07) << 4));
        fileBytes.put(12, mungedByte);
    }

    @Override
    public byte getFulfillReturnCode() {
        byte mungedByte = fileBytes.get(12);
        // The code is the low nibble of byte 12, from 0 to 15, so 0xA5 gives 5.
        return (byte) (mungedByte & 0x0f);
    }

    @Override
    public void setFulfillReturnCode(byte fulfillReturnCode) {
        byte mungedByte = fileBytes.get(12);
        mungedByte = (byte) ((mungedByte & 0xf0) | (fulfillReturnCode & 0x0f));
        fileBytes.put(12, mungedByte);
    }

    @Override
    public short getLoadSequenceNumber() {
        // The mask reads the byte as unsigned, so 0xFF gives 255 rather than -1.
        return (short) (fileBytes.get(13) & 0x0ff);
    }

    @Override
    public void setLoadSequenceNumber(short loadSequenceNumber) {
        byte mungedByte = (byte) (loadSequenceNumber & 0xff);
        fileBytes.put(13, mungedByte);
    }

    @Override
    public long getPkgID() {
        // Widening with a long mask keeps IDs above 0x7FFFFFFF positive.
        return fileBytes.getInt(14) & 0x0ffffffffL;
    }

    @Override
    public void setPkgID(long pkgID) {

    }

    @Override
    public void setBeforeAutoload(int valueBefore) {
        short mungedShort = (short) (valueBefore & 0xffff);
        fileBytes.putShort(14, mungedShort);
    }

    @Override
    public int getBeforeAutoload() {
        // The value is read as an unsigned 16-bit number, so 0xFFFF gives 65535.
        return fileBytes.getShort(14) & 0x0ffff;
    }

    @Override
    public void setAfterAutoload(int valueAfter) {
        short mungedShort = (short) (valueAfter & 0xffff);
        fileBytes.putShort(16, mungedShort);
    }

    @Override
    public int getAfterAutoload() {
        return fileBytes.getShort(16) & 0x0ffff;
    }
}
