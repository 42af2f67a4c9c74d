/*
 * Adds period-pass fields to the version 1 journal record in bytes 12 to 17. Bytes 12 and 13 hold
 * a signed 16-bit charge. Byte 16 holds a first-use flag (bit 4) and a fare set (bits 0 to 3), and
 * byte 17 a type (bits 5 to 7) and a designator (bits 0 to 4). Bytes 14 and 15 are not touched
 * here.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.file.PeriodPassJournalFile;

public class PeriodPassJournalFileV1 extends JournalFileBaseV1 implements PeriodPassJournalFile
{
	public PeriodPassJournalFileV1()
	{
	}

	public PeriodPassJournalFileV1(final byte[] fileBytes)
	{
		super(fileBytes);
	}

	@Override
	public short getCharge()
	{
		short chargeShort;

	    // Read without masking, so a stored charge above 32767 comes back negative.
	    chargeShort = fileBytes.getShort(12);

	    return chargeShort;
	}

	@Override
	public void setCharge(final short charge)
	{
	    fileBytes.putShort(12, charge);
	}

	@Override
	public boolean getFirstUseFlag()
	{
		byte wholeByte;
		final byte firstUseFlag = 0x10;

        wholeByte = fileBytes.get(16);

		return (wholeByte & firstUseFlag) == firstUseFlag;
	}

	@Override
	public void setFirstUseFlag(final boolean firstUseFlag)
	{
		byte wholeByte;
		final byte bitMask = 0x10;

        wholeByte = fileBytes.get(16);

		if (firstUseFlag)
			wholeByte |= bitMask;
		else
			wholeByte &= (byte)~bitMask;

        fileBytes.put(16, wholeByte);
	}

	@Override
	public byte getFareSet()
	{
		byte wholeByte;
		final byte fareSetMask = 0x0F;

        wholeByte = fileBytes.get(16);

		return (byte)(wholeByte & fareSetMask);
	}

	@Override
	public void setFareSet(final byte fareSet)
	{
		byte wholeByte;
		final byte fareSetMask = 0x0F;

        wholeByte = fileBytes.get(16);

		// Keeping the high nibble preserves the first-use flag in bit 4.
		wholeByte = (byte)((wholeByte & 0xF0) | (fareSet & fareSetMask));

        fileBytes.put(16, wholeByte);
	}

	@Override
	public byte getType()
	{
		byte wholeByte;

        wholeByte = fileBytes.get(17);

        // Sign extension is cleared by the 0x07 mask: 0xA3 gives type 5 and, in getDesignator,
        // designator 3.
        return (byte)((wholeByte >>> 5) & 0x07);
	}

	@Override
	public void setType(final byte type)
	{
		byte wholeByte;

        wholeByte = fileBytes.get(17);

        wholeByte = (byte)((wholeByte & 0x1F) | ((type & 0x07) << 5));

		fileBytes.put(17, wholeByte);
	}

	@Override
	public byte getDesignator()
	{
		return (byte)(fileBytes.get(17) & 0x1F);
	}

	@Override
	public void setDesignator(final byte designator)
	{
		byte wholeByte;

        wholeByte = fileBytes.get(17);

        wholeByte = (byte)((wholeByte & 0xE0) | (designator & 0x1F));

        fileBytes.put(17, wholeByte);
	}
}
