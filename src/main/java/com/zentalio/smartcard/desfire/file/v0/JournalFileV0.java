/*
 * Describes a version 0 journal record as a fixed 20-byte (0x14) file on the backed-up file base,
 * reporting version 0. None of its field accessors touch the file bytes: every field getter
 * returns zero and every setter discards its argument, so values written through the journal
 * interface are not kept in this version.
 */
package com.zentalio.smartcard.desfire.file.v0;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.JournalFile;

public final class JournalFileV0 extends BackedUpFileBase implements JournalFile
{
    /**
     * Reported by getFileSize. 0x14 is 20 bytes, the same length the version 1 journal base
     * reports.
     */
    public static final int JOURNAL_FILE_SIZE = 0x14;

    public JournalFileV0()
    {
    }

    /**
     * Passes the raw bytes to the base class, which holds them; no field accessor here reads them.
     */
    public JournalFileV0(final byte[] fileBytes)
    {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion()
    {
        return 0x00;
    }

    @Override
    public int getFileSize()
    {
        return JOURNAL_FILE_SIZE;
    }

    @Override
    public byte getProductID()
    {
        return 0;
    }

    @Override
    public void setProductID(final byte productID) {
    }

    @Override
    public byte getPkgProdID()
    {
        return 0;
    }

    @Override
    public void setPkgProdID(final byte pkgProdID) {
    }

    @Override
    public byte getEquipmentType()
    {
        return 0;
    }

    @Override
    public void setEquipmentType(final byte equipmentType) {
    }

    @Override
    public byte getMfgID()
    {
        return 0;
    }

    @Override
    public void setMfgID(final byte mfgID) {
    }

    @Override
    public short getTransactionType()
    {
        return 0;
    }

    @Override
    public void setTransactionType(final short transactionType) {

    }


    @Override
    public long getTimestamp()
    {
        return 0;
    }

    @Override
    public void setTimestamp(final long timestamp) {

    }

    @Override
    public short getCRC()
    {
        return 0;
    }

    @Override
    public void setCRC(final short crc) {
    }

    @Override
    public long getEquipmentID() {
        return 0;
    }

    @Override
    public void setEquipmentID(long equipmentId) {
    }
}
