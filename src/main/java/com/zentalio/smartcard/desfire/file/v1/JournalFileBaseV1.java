/*
 * Decodes the common part of a 20-byte version 1 journal record, held in the inherited fileBytes
 * buffer, on the cyclic record file base. Byte 1 packs a package-product ID (high nibble) and a
 * product ID (low nibble), and byte 2 holds the transaction type. Byte 3 packs a manufacturer ID
 * (high nibble) and an equipment type (low nibble), bytes 4 to 7 hold the equipment ID, bytes 8 to
 * 11 the timestamp, and bytes 18 and 19 the CRC. Bytes 12 to 17 are left to subclasses. Unsigned
 * fields are widened with masks, so a stored 0xFF reads as 255, not -1.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.file.CyclicRecordFileBase;
import com.zentalio.smartcard.desfire.file.JournalFile;

import java.nio.ByteOrder;

public abstract class JournalFileBaseV1 extends CyclicRecordFileBase implements JournalFile
{
	public JournalFileBaseV1()
	{
	}

	public JournalFileBaseV1(final byte[] fileBytes)
	{
	    super(fileBytes);
	}

	@Override
	public byte getFileVersion()
	{
		return 0x01;
	}

	@Override
	public int getFileSize()
	{
		return 20;
	}

	@Override
	public byte getPkgProdID()
	{
		byte wholeByte;

        wholeByte = fileBytes.get(1);

		// Masking with 0xF0 before the shift removes the sign extension, so the result is always 0
		// to 15.
		return (byte)((wholeByte & 0xF0) >>> 4);
	}

	@Override
	public void setPkgProdID(final byte pkgProdID)
	{
		byte wholeByte;

        wholeByte = fileBytes.get(1);

		// The cast to byte drops bits above 7, so only the argument's low four bits reach the high
		// nibble: 0x1A puts 0xA there.
		wholeByte = (byte)((wholeByte & 0x0F) | (pkgProdID << 4));

        fileBytes.put(1, wholeByte);
	}

	@Override
	public byte getProductID()
	{
		byte wholeByte;

        wholeByte = fileBytes.get(1);

		return (byte)(wholeByte & 0x0F);
	}

	@Override
	public void setProductID(final byte productID)
	{
		byte wholeByte;

        wholeByte = fileBytes.get(1);

		wholeByte = (byte)((wholeByte & 0xF0) | (productID & 0x0F));

        fileBytes.put(1, wholeByte);
	}

	@Override
	public short getTransactionType()
	{
		byte transactionTypeByte;

        transactionTypeByte = fileBytes.get(2);

		return (short)(transactionTypeByte & 0xFF);
	}

	@Override
	public void setTransactionType(final short transactionType)
	{
		byte transactionTypeByte;

		transactionTypeByte = (byte)(transactionType & 0xFF);

        fileBytes.put(2, transactionTypeByte);
	}

	@Override
	public byte getMfgID()
	{
		byte wholeByte;

        wholeByte = fileBytes.get(3);

		return (byte)((wholeByte & 0xF0) >>> 4);
	}

	@Override
	public void setMfgID(final byte mfgID)
	{
		byte wholeByte;

        wholeByte = fileBytes.get(3);

		wholeByte = (byte)((wholeByte & 0x0F) | (mfgID << 4));

        fileBytes.put(3, wholeByte);
	}

	@Override
	public byte getEquipmentType()
	{
		byte wholeByte;
		final byte equipmentTypeMask = 0x0F;

        wholeByte = fileBytes.get(3);

		return (byte)(wholeByte & equipmentTypeMask);
	}

	@Override
	public void setEquipmentType(final byte equipmentType)
	{
		byte wholeByte;

        wholeByte = fileBytes.get(3);

		wholeByte = (byte)((wholeByte & 0xF0) | (equipmentType & 0x0F));

        fileBytes.put(3, wholeByte);
	}

	@Override
	public long getEquipmentID()
	{
		int equipmentIdInt;

        equipmentIdInt = fileBytes.getInt(4);

		// Masking the widened int gives 0 to 4294967295, so a stored int of -1 reads as
		// 4294967295.
		return ((long)equipmentIdInt) & 0xFFFFFFFFL;
	}

	@Override
	public void setEquipmentID(final long equipmentId)
        {
	    int equipmentIdInt;

	    equipmentIdInt = (int)(equipmentId & 0xFFFFFFFFL);

            fileBytes.putInt(4, equipmentIdInt);
        }

	@Override
	public long getTimestamp()
	{
		int timestampInt;

        timestampInt = fileBytes.getInt(8);

		return ((long)timestampInt) & 0xFFFFFFFFL;
	}

	@Override
	public void setTimestamp(final long timestamp)
        {
		int timestampInt;
		timestampInt = (int)(timestamp & 0xFFFFFFFFL);
        fileBytes.putInt(8, timestampInt);
        }

	// The CRC is stored little-endian; the rest of the record is big-endian.
	@Override
	public short getCRC()
	{
        short crc;
        // The buffer's order is switched only for this read and is then set back to big-endian,
        // the order the other multi-byte fields are read in.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        crc = fileBytes.getShort(18);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
		return crc;
	}

	@Override
	public void setCRC(final short crc)
	{
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(18, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
	}
}
