/*
 * Reads and writes the fields of a 32-byte card properties record held in the inherited fileBytes
 * buffer, with each accessor addressing a fixed offset. Single bytes sit at 1, 11, 14, 15 and 20
 * to 24, two-byte values at 2 and 4, a 12-bit agency ID spans 6 and 7, a four-byte equipment ID
 * sits at 16, and the CRC is at 30. Getters widen signed buffer values and mask them, so callers
 * see unsigned numbers. Setters keep only the low bits that fit the slot. The CRC accessors switch
 * the buffer to little-endian for their two bytes and then set it to big-endian, the order the
 * other multi-byte fields are read in after that.
 */
package com.zentalio.smartcard.desfire.file.v4;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CardPropertiesFileV4 extends BackedUpFileBase implements CardPropertiesFile
{
	public CardPropertiesFileV4()
	{
		super();
	}

	public CardPropertiesFileV4(byte[] bytesIn)
	{
		super(bytesIn);
	}

	@Override
	public byte getFileVersion()
	{
		return 4;
	}

	@Override
	public int getFileSize()
	{
		return 32;
	}

	@Override
	public short getUserProfile()
	{
		// A stored byte of 0xC8 reads as -56 and stays -56 when widened; the mask turns it into
		// 200, so results run from 0 to 255.
		short shortByte = fileBytes.get(1);
		return shortByte &= 0xff;

	}

	@Override
	public void setUserProfile(short userProfile)
	{
		// Values above 255 are cut to their low byte, so 300 is stored as 44.
		byte profileByte = (byte) (userProfile & 0xFF);
		fileBytes.put(1, profileByte);
	}

	@Override
	public int getCardExpirationDate()
	{
		// getShort sign-extends, so 0xFFFE reads as -2; masking gives 65534, keeping the range 0
		// to 65535.
		int intByte = fileBytes.getShort(2);
		return intByte &= 0xffff;
	}

	@Override
	public void setCardExpirationDate(int cardExpirationDate)
	{
		short newByte = (short) (cardExpirationDate & 0xffff);
		fileBytes.putShort(2, newByte);
	}

	@Override
	public int getUserProfileExpirationDate()
	{
		int intByte = fileBytes.getShort(4);
		return intByte &= 0xffff;
	}

	@Override
	public void setUserProfileExpirationDate(int userProfileExpirationDate)
	{
		short newByte = (short) (userProfileExpirationDate & 0xffff);
		fileBytes.putShort(4, newByte);
	}

	@Override
	public short getAgencyID()
	{
		// Only the low nibble of byte 6 belongs to the agency ID: with 0xA3 and 0x45 in bytes 6
		// and 7 the result is 0x0345, or 837, so values run from 0 to 4095.
		byte highByte = fileBytes.get(6);
		highByte &= 0x0F;
		ByteBuffer buffAgencyID = ByteBuffer.allocate(2);
		buffAgencyID.put(highByte);
		buffAgencyID.put(fileBytes.get(7));
		return buffAgencyID.getShort(0);
	}

	@Override
	public void setAgencyID(short agencyID)
	{
		ByteBuffer buffAgencyID = ByteBuffer.allocate(2);
		buffAgencyID.putShort(agencyID);

		byte existingByte = fileBytes.get(6);
		// Keeps the high nibble of byte 6 for whatever else shares that byte and drops agency ID
		// bits above the twelfth, so 0x1345 written over an existing 0xA0 gives 0xA3 and 0x45.
		byte combinedByte = (byte) (existingByte & 0xF0 | buffAgencyID.get(0) & 0x0F);

		fileBytes.put(6, combinedByte);
		fileBytes.put(7, buffAgencyID.get(1));
	}

	@Override
	public short getSecurityCode()
	{
		short shortByte = fileBytes.get(11);
		return shortByte &= 0xff;
	}

	@Override
	public void setSecurityCode(short securityCode)
	{
		byte securityByte = (byte) (securityCode & 0xFF);
		fileBytes.put(11, securityByte);
	}

	@Override
	public short getMfgId()
	{
		short shortByte = fileBytes.get(14);
		return shortByte &= 0xff;
	}

	@Override
	public void setMfgId(short mfgId)
	{
		byte mfgIdByte = (byte) (mfgId & 0xFF);
		fileBytes.put(14, mfgIdByte);
	}

	@Override
	public short getEquipmentType()
	{
		short shortByte = fileBytes.get(15);
		return shortByte &= 0xff;
	}

	@Override
	public void setEquipmentType(short equipmentType)
	{
		byte equipmentTypeByte = (byte) (equipmentType & 0xFF);
		fileBytes.put(15, equipmentTypeByte);
	}

	@Override
	public long getEquipmentId()
	{
		// The int is sign-extended and then masked to 0 to 4294967295, so 0xFFFFFFFF reads as
		// 4294967295, not -1.
		long longByte = fileBytes.getInt(16);
		return longByte &= 0xffffffffL;
	}

	@Override
	public void setEquipmentId(long equipmentId)
	{
		int equipmentTypeByte = (int) (equipmentId & 0xffffffffL);
		fileBytes.putInt(16, equipmentTypeByte);
	}

	@Override
	public short getNumberOfTransfers()
	{
		short shortByte = fileBytes.get(20);
		return shortByte &= 0xff;
	}

	@Override
	public void setNumberOfTransfers(short numberOfTransfers)
	{
		byte numberOfTransfersByte = (byte) (numberOfTransfers & 0xFF);
		fileBytes.put(20, numberOfTransfersByte);
	}

	@Override
	public short getNumberOfProducts()
	{
		short shortByte = fileBytes.get(21);
		return shortByte &= 0xff;
	}

	@Override
	public void setNumberOfProducts(short numberOfProducts)
	{
		byte numberOfProductsByte = (byte) (numberOfProducts & 0xFF);
		fileBytes.put(21, numberOfProductsByte);
	}

	@Override
	public short getNumberOfPurses()
	{
		short shortByte = fileBytes.get(22);
		return shortByte &= 0xff;
	}

	@Override
	public void setNumberOfPurses(short numberOfPurses)
	{
		byte numberOfPursesByte = (byte) (numberOfPurses & 0xFF);
		fileBytes.put(22, numberOfPursesByte);
	}

	public short getNumberOfPayAsYouGoPasses()
	{
		short shortByte = fileBytes.get(23);
		return shortByte &= 0xff;
	}

	public void setNumberOfPayAsYouGoPasses(short numberOfPayAsYouGoPasses)
	{
		byte numberOfPayAsYouGoPassesByte = (byte) (numberOfPayAsYouGoPasses & 0xFF);
		fileBytes.put(23, numberOfPayAsYouGoPassesByte);
	}

	public short getNumberOfBonusPasses()
	{
		short shortByte = fileBytes.get(24);
		return shortByte &= 0xff;
	}

	public void setNumberOfBonusPasses(short numberOfBonusPasses)
	{
		byte numberOfBonusPassesByte = (byte) (numberOfBonusPasses & 0xFF);
		fileBytes.put(24, numberOfBonusPassesByte);
	}

	@Override
	public short getCRC()
	{
		// The order is set back to big-endian before returning; leaving the buffer little-endian
		// would reverse every later getShort, getInt, putShort and putInt on it.
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		short CRC = fileBytes.getShort(30);
		fileBytes.order(ByteOrder.BIG_ENDIAN);
		return CRC;
	}

	@Override
	public void setCRC(short crc)
	{
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		fileBytes.putShort(30, crc);
		fileBytes.order(ByteOrder.BIG_ENDIAN);
	}

}
