/*
 * Reads and writes a transfer journal record in the inherited buffer: a signed charge at offset
 * 12, a trip count at 14, and bit fields in bytes 16 and 17. Byte 16 holds the type in bits 5 to
 * 7, a first-use flag in bit 4 and the fare set in bits 0 to 3. Each setter rewrites only its own
 * bits.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.TransferJournalFile;
import com.zentalio.accountbased.desfire.file.v1.JournalFileBaseV1;

public class TransferJournalFileV2 extends JournalFileBaseV1 implements TransferJournalFile
{

    public TransferJournalFileV2()
    {
        super();
    }

    public TransferJournalFileV2(byte[] bytes)
    {
        super(bytes);
    }

    /**
     * The charge is returned as a signed short with no unsigned mask, so 0xFFFF reads as -1.
     */
    public short getCharge()
    {
        return fileBytes.getShort(12);
    }

    public void setCharge(short charge)
    {
        fileBytes.putShort(12, charge);
    }

    public byte getTransferTrips()
    {
        return fileBytes.get(14);
    }

    public void setTransferTrips(byte transferTrips)
    {
        fileBytes.put(14, transferTrips);
    }

    public boolean getFirstUseFlag()
    {
        return (fileBytes.get(16) & 0x10) == 0x10;
    }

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
     * Only bits 0 to 3 form the fare set here, and setFareSet keeps the upper nibble with the type
     * and first-use flag.
     */
    public byte getFareSet()
    {
        byte wholeByte = fileBytes.get(16);
        return (byte) (wholeByte & 0x0F);
    }

    public void setFareSet(byte fsetId)
    {
        byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & 0xF0) | (fsetId & 0x0F));
        fileBytes.put(16, wholeByte);
    }

    public byte getType()
    {
    	return (byte)((fileBytes.get(16) >>> 5) & 0x07);
    }

    public void setType(byte type)
    {
    	byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & 0x1F) | ((type & 0x07) << 5));
        fileBytes.put(16, wholeByte);
    }

    public byte getDesignator()
    {
        return (byte) (fileBytes.get(17) & 0x1F);
    }

    /**
     * Only the low five bits of byte 17 hold the designator, and the top three bits are preserved,
     * so designator 0x25 is stored as 5.
     */
    public void setDesignator(byte designator)
    {
    	byte wholeByte = fileBytes.get(17);
        wholeByte = (byte) ((wholeByte & 0xE0) | (designator & 0x1F));
        fileBytes.put(17, wholeByte);
    }
}
