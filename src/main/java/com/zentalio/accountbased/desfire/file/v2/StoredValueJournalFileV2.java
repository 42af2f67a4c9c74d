/*
 * Reads and writes fields of a stored-value journal record held in the inherited fileBytes buffer,
 * each accessor addressing a fixed byte offset. Two-byte fields are exposed as unsigned ints. Byte
 * 16 packs several bit fields, so each of its setters reads the byte, changes only its own bits
 * and writes it back.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.StoredValueJournalFile;
import com.zentalio.accountbased.desfire.file.v1.JournalFileBaseV1;

public class StoredValueJournalFileV2 extends JournalFileBaseV1 implements StoredValueJournalFile
{

    public StoredValueJournalFileV2()
    {
        super();
    }

    public StoredValueJournalFileV2(byte[] bytes)
    {
        super(bytes);
    }

    /**
     * Reads the two bytes at offset 12 as an unsigned value from 0 to 65535, so 0xFFFF gives 65535
     * rather than -1.
     */
    public int getDeduction()
    {
        return fileBytes.getShort(12) & 0xFFFF;
    }

    /**
     * Only the low 16 bits are stored, so 70000 wraps to 4464.
     */
    public void setDeduction(int deduction)
    {
        short deductionShort = (short) (deduction & 0xFFFF);
        fileBytes.putShort(12, deductionShort);
    }

    public int getBalance()
    {
        return fileBytes.getShort(14) & 0xFFFF;
    }

    public void setBalance(int balance)
    {
        short balanceShort = (short) (balance & 0xFFFF);
        fileBytes.putShort(14, balanceShort);
    }

    public boolean getFirstUseFlag()
    {
        return (fileBytes.get(16) & 0x10) == 0x10;
    }

    /**
     * Setting ORs in bit 4, and clearing ANDs with 0xEF, which leaves every other bit of byte 16
     * as it was.
     */
    public void setFirstUseFlag(boolean firstUseFlag)
    {
        byte wholeByte = fileBytes.get(16);

        if (firstUseFlag)
        {
            wholeByte |= 0x10;
        }
        else
        {
            wholeByte &= 0xEF;
        }

        fileBytes.put(16, wholeByte);
    }

    /**
     * Returns the low five bits of byte 16.
     */
    public byte getFareSet()
    {
        byte wholeByte = fileBytes.get(16);
        return (byte) (wholeByte & 0x1F);
    }

    public void setFareSet(byte fsetId)
    {
        byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & 0xE0) | (fsetId & 0x1F));
        fileBytes.put(16, wholeByte);
    }

    public byte getType()
    {
    	return (byte)((fileBytes.get(16) >>> 5) & 0x07);
    }

    /**
     * The type occupies bits 5 to 7, so type 5 becomes 0xA0 while the low five bits are kept.
     */
    public void setType(byte type)
    {
    	byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & 0x1F) | ((type & 0x07) << 5));
        fileBytes.put(16, wholeByte);
    }

    public byte getDesignator()
    {
        return (byte) (fileBytes.get(17) & 0xFF);
    }

    public void setDesignator(byte designator)
    {
        byte wholeByte = (byte) (designator & 0xFF);
        fileBytes.put(17, wholeByte);
    }

}
