/*
 * Adds auto-load fields to the 20-byte version 1 journal record, in bytes 12 to 17 that the shared
 * journal base leaves free. Byte 12 packs a range flag in bit 7, a pending-periods count in bits 4
 * to 6 and a return code in bits 0 to 3. Each of those setters reads the byte, replaces only its
 * own bits and writes it back. Byte 13 holds a load sequence number and bytes 14 to 17 an unsigned
 * 32-bit package ID. The before and after auto-load values are not stored: their getters return
 * zero and their setters do nothing.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.AutoLoadJournalFile;

public class AutoLoadJournalFileV1 extends JournalFileBaseV1 implements AutoLoadJournalFile
{
    public AutoLoadJournalFileV1()
    {
        super();
        // Only a newly built record is tagged as an auto-load transaction. The byte-array
        // constructor keeps whatever type byte the data holds.
        setTransactionType((short)TransactionType.AUTOLOAD.getTransactionType());
    }

    public AutoLoadJournalFileV1(final byte[] fileBytes)
    {
        super(fileBytes);
    }

    @Override
    public boolean getRangeFlag()
    {
        return (fileBytes.get(12) & 0x80) == 0x80;
    }

    @Override
    public void setRangeFlag(final boolean rangeFlag)
    {
        byte wholeByte;

        wholeByte = fileBytes.get(12);

        if (rangeFlag)
            wholeByte |= 0x80;
        else
            wholeByte &= 0x7F;

        fileBytes.put(12, wholeByte);
    }

    @Override
    public byte getPendingPeriods()
    {
        byte wholeByte;
        final byte pendingPeriodsMask = 0x07;

        wholeByte = fileBytes.get(12);

        // The byte is sign-extended before the shift, but the three-bit mask discards those bits:
        // 0xA5 gives 2.
        return (byte)((wholeByte >>> 4) & pendingPeriodsMask);
    }

    @Override
    public void setPendingPeriods(final byte pendingPeriods)
    {
        byte wholeByte;

        wholeByte = fileBytes.get(12);

        // Mask 0x8F keeps the range flag and the return code. Values above 7 lose their upper
        // bits.
        wholeByte = (byte)((wholeByte & 0x8F) | ((pendingPeriods & 0x07) << 4));

        fileBytes.put(12, wholeByte);
    }

    @Override
    public byte getFulfillReturnCode()
    {
        byte wholeByte;

        wholeByte = fileBytes.get(12);

        return (byte)(wholeByte & 0x0F);
    }

    @Override
    public void setFulfillReturnCode(final byte fulfillReturnCode)
    {
        byte wholeByte;

        wholeByte = fileBytes.get(12);

        wholeByte = (byte)((wholeByte & 0xF0) | (fulfillReturnCode & 0x0F));

        fileBytes.put(12, wholeByte);
    }

    @Override
    public short getLoadSequenceNumber()
    {
        byte loadSequenceNumberByte;

        loadSequenceNumberByte = fileBytes.get(13);

        return (short)(loadSequenceNumberByte & 0xFF);
    }

    @Override
    public void setLoadSequenceNumber(final short loadSequenceNumber)
    {
        byte loadSequenceNumberByte;

        loadSequenceNumberByte = (byte)(loadSequenceNumber & 0xFF);

        fileBytes.put(13, loadSequenceNumberByte);
    }

    @Override
    public long getPkgID()
    {
        int pkgIDInt;

        pkgIDInt = fileBytes.getInt(14);

        return ((long)pkgIDInt) & 0xFFFFFFFFL;
    }

    @Override
    public void setPkgID(final long pkgID)
    {
        int pkgIDInt;

        pkgIDInt = (int)(pkgID & 0xFFFFFFFFL);

        fileBytes.putInt(14, pkgIDInt);
    }

    @Override
    public int getBeforeAutoload()
    {
        return 0;
    }

    @Override
    public int getAfterAutoload()
    {
        return 0;
    }

    @Override
    public void setBeforeAutoload(final int beforeAutoload) {
    }

    @Override
    public void setAfterAutoload(final int afterAutoload) {
    }
}
