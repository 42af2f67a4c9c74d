/*
 * Maps an autoload journal record onto fileBytes through JournalFileBaseV1 while reporting file
 * version 2. Byte 12 is split into a range flag in bit 7, pending periods in bits 4–6 and a
 * fulfill return code in bits 0–3. Byte 13 holds the load sequence number, and the values before
 * and after the autoload are 16-bit fields at offsets 14 and 16. The no-argument constructor marks
 * a new record as an autoload transaction, while the byte-array constructor keeps whatever the
 * given bytes contain.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.AutoLoadJournalFile;
import com.zentalio.accountbased.desfire.file.v1.JournalFileBaseV1;
import com.zentalio.smartcard.desfire.enums.TransactionType;

public class AutoLoadJournalFileV2 extends JournalFileBaseV1 implements AutoLoadJournalFile {

    public AutoLoadJournalFileV2() {
        // Stamps the autoload transaction type on a new record so it is already typed; records
        // built from bytes skip this and keep their stored type.
        this.setTransactionType((short) (TransactionType.AUTOLOAD.getTransactionType()));
    }
    public AutoLoadJournalFileV2(byte[] fileBytes) {
        super(fileBytes);
    }
    @Override
    public byte getFileVersion() {
        return (byte) 0x02;
    }
    @Override
    public boolean getRangeFlag() {
        return (fileBytes.get(12) & 0x80) == 0x80;
    }

    @Override
    public void setRangeFlag(boolean rangeFlag) {
        // This is a read-only field
    }

    @Override
    public byte getPendingPeriods() {
        return (byte) ((fileBytes.get(12) >>> 4) & (byte) 0x07);
    }

    @Override
    public void setPendingPeriods(byte pendingPeriods) {
        byte wholeByte = fileBytes.get(12);

        // 0x8f keeps the range flag and the return code; pendingPeriods is cut to three bits, so
        // byte 0x85 with 5 becomes 0xD5, and 9 would store 1.
        wholeByte = (byte) (wholeByte & 0x8f | (pendingPeriods & (byte) 0x07) << 4);

        fileBytes.put(12, wholeByte);
    }


    @Override
    public byte getFulfillReturnCode() {
        byte wholeByte = fileBytes.get(12);

        return (byte) (wholeByte & 0x0F);
    }

    @Override
    public void setFulfillReturnCode(byte fulfillReturnCode) {
        byte wholeByte = fileBytes.get(12);

        wholeByte = (byte) (wholeByte & (byte) 0xF0 | (fulfillReturnCode & (byte) 0x0F));

        fileBytes.put(12, wholeByte);
    }

    @Override
    public short getLoadSequenceNumber() {
        // Masking with 0xFF yields 0 to 255, so a stored 0xF0 reads as 240 rather than -16.
        return (short) (fileBytes.get(13) & 0xFF);
    }

    @Override
    public void setLoadSequenceNumber(short loadSequenceNumber) {
        // Only the low eight bits are kept: 300 is stored as 44 and reads back as 44.
        byte loadSequenceNumberByte = (byte) (loadSequenceNumber & 0xFF);
        fileBytes.put(13, loadSequenceNumberByte);
    }

    @Override
    public long getPkgID() {
        // Reads four bytes from offset 14 and widens them to an unsigned long in the range 0 to
        // 4294967295.
        return fileBytes.getInt(14) & 0xFFFFFFFFL;
    }

    @Override
    public void setPkgID(long pkgID) {
        // This is a read-only field
    }

    @Override
    public void setBeforeAutoload(int valueBefore) {
        short value = (short) (valueBefore & 0xFFFF);
        fileBytes.putShort(14, value);
    }

    @Override
    public int getBeforeAutoload() {
        // Widened to 0 to 65535; the setter drops anything above 16 bits, so 70000 is stored as
        // 4464.
        return fileBytes.getShort(14) & 0xFFFF;
    }

    @Override
    public void setAfterAutoload(int valueAfter) {
        short value = (short) (valueAfter & 0xFFFF);
        fileBytes.putShort(16, value);
    }

    @Override
    public int getAfterAutoload() {
        return fileBytes.getShort(16) & 0xFFFF;
    }

}
