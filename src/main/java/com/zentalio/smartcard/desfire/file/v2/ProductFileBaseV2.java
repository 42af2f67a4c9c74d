package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.ProductFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents the types and functionality common to all product files.
 * 
 */
public abstract class ProductFileBaseV2 extends BackedUpFileBase implements ProductFile
{
	/**
	 * Product files are always 32 bytes. Bytes 0 to 24 and 29 to 31 are mapped here or in
	 * subclasses, and bytes 30 and 31 hold the CRC.
	 */
	private static final int PRODUCT_FILE_SIZE = 32;
		
	/**
	 * Returned as is by getAccessRights. The value is kept as a short constant, so any change
	 * alters the rights reported for every version 2 product file.
	 */
	private static final short ACCESS_RIGHTS = (short) 0x4823;
	
	/**
	 * Creates a new instance of this class.
	 */
	public ProductFileBaseV2()
	{			
		super();		
	}
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param bytes
	 *            The contents of this file.
	 */
	public ProductFileBaseV2(byte[] bytes)
	{
		super(bytes);		
	}
	
	/**
	 * Returns the version of this file.
	 * 
	 * @return The version of this file.
	 */
	@Override
	public byte getFileVersion()
	{
		return 2;
	}
	
	/**
	 * Returns the size of this file.
	 * 
	 * @return The size of this file.
	 */
	@Override
	public int getFileSize()
	{
		return PRODUCT_FILE_SIZE;
	}
	
	/**
	 * Returns the access rights for this file.
	 * 
	 * @return The access rights for this file.
	 */	 
	@Override
	public short getAccessRights()
	{
		return ACCESS_RIGHTS;
	}	
	
	/**
	 * Returns the product type associated with this product.
	 * 
	 * @return The product type associated with this product.
	 */
	@Override
	public short getProductType()
	{
		// Masking with 0xFF reads the byte as unsigned, so a stored 0xC8 comes back as 200 rather
		// than -56.
		return (short) (fileBytes.get(1) & 0xFF);
	}

	/**
	 * Sets the product type associated with this product.
	 * 
	 * @param productType
	 *            The product type associated with this product.
	 */
	@Override
	public void setProductType(short productType)
	{
		// Only the low 8 bits are kept, so a value of 0x1C8 is stored as 0xC8 and later reads back
		// as 200.
		final byte productTypeByte = (byte) (productType & 0xFF);
		fileBytes.put(1, productTypeByte);
	}

	/**
	 * Returns the designator for this product.
	 * 
	 * @return The designator for this product.
	 */
	@Override
	public short getDesignator()
	{
		return (short) (fileBytes.get(2) & 0xFF);
	}

	/**
	 * Sets the designator for this product.
	 * 
	 * @param designator
	 *            The designator for this product.
	 */
	@Override
	public void setDesignator(short designator)
	{
		final byte designatorByte = (byte) (designator & 0xFF);
		fileBytes.put(2, designatorByte);
	}

	/**
	 * Returns the designator details for this product.
	 * 
	 * @return The designator details for this product.
	 */
	@Override
	public short getDesignatorDetails()
	{
		return (short) (fileBytes.get(3) & 0xFF);
	}

	/**
	 * Sets the designator details for this product.
	 * 
	 * @param designatorDetails
	 *            The designator details for this product.
	 */
	@Override
	public void setDesignatorDetails(short designatorDetails)
	{
		final byte designatorDetailsByte = (byte) (designatorDetails & 0xFF);
		fileBytes.put(3, designatorDetailsByte);
	}

	/**
	 * Returns the start date for this product file.
	 * 
	 * @return The start date for this product file.
	 */
	@Override
	public int getStartDate()
	{
		// The buffer is read in its default big-endian order, so bytes 4 and 5 set to 0x12 and
		// 0x34 give 0x1234. The 0xFFFF mask keeps values above 32767 positive.
		return fileBytes.getShort(4) & 0xFFFF;
	}

	/**
	 * Sets the start date for this product file.
	 * 
	 * @param startDate
	 *            The start date for this product file.
	 */
	@Override
	public void setStartDate(int startDate)
	{
		// Only the low 16 bits are written, so a start date of 65536 wraps to 0.
		final short startDateShort = (short) (startDate & 0xFFFF);
		fileBytes.putShort(4, startDateShort);
	}

	/**
	 * Returns the expiration date for this product file.
	 * 
	 * @return The expiration date for this product file.
	 */
	@Override
	public int getExpDate()
	{
		return fileBytes.getShort(6) & 0xFFFF;
	}

	/**
	 * Sets the date when this product expires.
	 * 
	 * @param expDate
	 *            The expiration date for this product file.
	 */
	@Override
	public void setExpDate(int expDate)
	{
		final short expDateShort = (short) (expDate & 0xFFFF);
		fileBytes.putShort(6, expDateShort);
	}

	/**
	 * Returns the source zone.
	 * 
	 * @return The source zone.
	 */
	@Override
	public short getSourceZone()
	{
		return (short) (fileBytes.get(8) & 0xFF);
	}

	/**
	 * Sets the source zone of this product.
	 * 
	 * @param sourceZone
	 *            The source zone of this product.
	 */
	@Override
	public void setSourceZone(short sourceZone)
	{
		final byte sourceZoneByte = (byte) (sourceZone & 0xFF);
		fileBytes.put(8, sourceZoneByte);
	}

	/**
	 * Gets the destination zone.
	 * 
	 * @return The destination zone.
	 */
	@Override
	public short getDestinationZone()
	{
		return (short) (fileBytes.get(9) & 0xFF);
	}

	/**
	 * Sets the destination zone.
	 * 
	 * @param destinationZone
	 *            The destination zone.
	 */
	@Override
	public void setDestinationZone(short destinationZone)
	{
		final byte destinationZoneByte = (byte) (destinationZone & 0xFF);
		fileBytes.put(9, destinationZoneByte);
	}

	/**
	 * Gets the MFG ID.
	 * 
	 * @return The MFG ID.
	 */
	@Override
	public short getMfgId()
	{
		return (short) (fileBytes.get(10) & 0xFF);
	}

	/**
	 * Sets the MFG ID.
	 * 
	 * @param mfgId
	 *            The MFG ID.
	 */
	@Override
	public void setMfgId(short mfgId)
	{
		final byte mfgIdByte = (byte) (mfgId & 0xFF);
		fileBytes.put(10, mfgIdByte);
	}

	/**
	 * Gets the equipment type.
	 * 
	 * @return The equipment type.
	 */
	@Override
	public short getEquipmentType()
	{
		return (short) (fileBytes.get(11) & 0xFF);
	}

	/**
	 * Sets the equipment type.
	 * 
	 * @param equipmentType
	 *            The equipment type.
	 */
	@Override
	public void setEquipmentType(short equipmentType)
	{
		final byte equipmentTypeByte = (byte) (equipmentType & 0xFF);
		fileBytes.put(11, equipmentTypeByte);
	}

	/**
	 * Gets the equipment ID.
	 * 
	 * @return The equipment ID.
	 */
	@Override
	public long getEquipmentId()
	{
		// The 0xFFFFFFFFL mask widens the int as unsigned, so bytes FF FF FF FF read back as
		// 4294967295 rather than -1.
		return fileBytes.getInt(12) & 0xFFFFFFFFL;
	}

	/**
	 * Sets the equipment ID.
	 * 
	 * @param equipmentId
	 *            The equipment ID.
	 */
	@Override
	public void setEquipmentId(long equipmentId)
	{
		// Bits above 32 are dropped, so the value stored is the equipment ID modulo 2^32.
		final int equipmentIdInt = (int) (equipmentId & 0xFFFFFFFFL);
		fileBytes.putInt(12, equipmentIdInt);
	}

	/**
	 * Gets the Individual Load Sequence Number.
	 * 
	 * @return The Individual Load Sequence Number.
	 */
	@Override
	public short getIndividualLoadSeqNo()
	{
		return (short) (fileBytes.get(16) & 0xFF);
	}

	/**
	 * Sets the Individual Load Sequence Number.
	 * 
	 * @param individualLoadSeqNo
	 *            The Individual Load Sequence Number.
	 */
	@Override
	public void setIndividualLoadSeqNo(short individualLoadSeqNo)
	{
		final byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xFF);
		fileBytes.put(16, individualLoadSeqNoByte);
	}

	/**
	 * Gets the flag indicating if this product is registered.
	 * 
	 * @return True if registered, false otherwise.
	 */
	@Override
	public boolean getIsRegistered()
	{
		// Byte 17 is shared by five flags: 0x80 registered, 0x40 TPB lock, 0x20 backend auto
		// recharge, 0x10 purse 1 and 0x08 purse 2. The low three bits are left untouched by every
		// setter.
		return (fileBytes.get(17) & 0x80) == 0x80;
	}
	
	/**
	 * Sets the flag indicating if this product is registered.
	 * 
	 * @param registered
	 *            True if registered, false otherwise.
	 */	
	@Override
	public void setIsRegistered(boolean registered)
	{
		// Each flag setter reads, modifies and writes back the whole byte so the other flags keep
		// their values. Concurrent setters on one instance could therefore lose updates.
		byte wholeByte = fileBytes.get(17);
		if (registered)
		{
			wholeByte |= 0x80;
		}
		else
		{
			wholeByte &= 0x7F;
		}
		fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Gets the flag indicating that this product has been marked within the TPB.
	 * 
	 * @return True if TPB lock is set, false otherwise.
	 */
	@Override
	public boolean getIsTpbLock()
	{
		return (fileBytes.get(17) & 0x40) == 64;
	}

	/**
	 * Sets the flag indicating that this product has been marked within the TPB.
	 * 
	 * @param tpbLock
	 *            True if TPB lock is set, false otherwise.
	 */
	@Override
	public void setIsTpbLock(boolean tpbLock)
	{
		byte wholeByte = fileBytes.get(17);
		if (tpbLock)
		{
			wholeByte |= 0x40;
		}
		else
		{
			// 0xBF is 0x40 inverted within one byte, so this clears only the TPB lock bit.
			wholeByte &= 0xBF;
		}
		fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Gets the flag indicating if backend auto recharge is set.
	 * 
	 * @return True if auto recharge is set true for the card's back end,
	 *         false otherwise.
	 */
	public boolean getIsAutoRechargeBackend()
	{
		return (fileBytes.get(17) & 0x20) == 32;
	}
	
	/**
	 * Sets the flag indicating if backend auto recharge is set.
	 * 
	 * @param isAutoRechargeBackend
	 *            True if auto recharge is set true for the card's back end,
	 *            false otherwise.
	 */
	public void setIsAutoRechargeBackend(boolean isAutoRechargeBackend)
	{
		byte wholeByte = fileBytes.get(17);
		if (isAutoRechargeBackend)
		{
			wholeByte |= 0x20;
		}
		else
		{
			wholeByte &= 0xDF;
		}
		fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Gets the flag indicating if auto recharge is set for purse 1.
	 * 
	 * @return True if auto recharge is set true for purse 1, false otherwise.
	 */
	public boolean getIsAutoRechargePurse1()
	{
		return (fileBytes.get(17) & 0x10) == 16;
	}
	
	/**
	 * Sets the flag indicating if auto recharge is set for purse 1.
	 * 
	 * @param isAutoRechargePurse1
	 *            True if auto recharge is set true for purse 1, false
	 *            otherwise.
	 */
	public void setIsAutoRechargePurse1(boolean isAutoRechargePurse1)
	{
		byte wholeByte = fileBytes.get(17);
		if (isAutoRechargePurse1)
		{
			wholeByte |= 0x10;
		}
		else
		{
			wholeByte &= 0xEF;
		}
		fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Gets the flag indicating if auto recharge is set for purse 2.
	 * 
	 * @return True if auto recharge is set true for purse 2, false otherwise.
	 */
	public boolean getIsAutoRechargePurse2()
	{
		return (fileBytes.get(17) & 8) == 8;
	}
	
	/**
	 * Sets the flag indicating if auto recharge is set for purse 2.
	 * 
	 * @param isAutoRechargePurse2
	 *            True if auto recharge is set true for purse 2, false
	 *            otherwise.
	 */
	public void setIsAutoRechargePurse2(boolean isAutoRechargePurse2)
	{
		byte wholeByte = fileBytes.get(17);
		if (isAutoRechargePurse2)
		{
			wholeByte |= 0x08;
		}
		else
		{
			wholeByte &= 0xF7;
		}
		fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Gets the flag indicating that this product is linked to a user profile that is registered to the card this
	 * product resides on.
	 * 
	 * @return True if linked to a registered profile, false if not.
	 */
	@Override
	public boolean getIsLinkedToUserProfile()
	{
		return (fileBytes.get(18) & 0x80) == 0x80;
	}	
	
	/**
	 * Sets the flag indicating that this product is linked to a user profile that is registered to the card this
	 * product resides on.
	 * 
	 * @param isLinkedToUserProfile
	 *            True if linked to a registered profile, false if not.
	 */
	@Override
	public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile)
	{
		byte wholeByte = fileBytes.get(18);
		if (isLinkedToUserProfile)
		{
			wholeByte |= 0x80;
		}
		else
		{
			wholeByte &= 0x7F;
		}
		fileBytes.put(18, wholeByte);
	}
	
	/**
	 * Gets the code that indicates which (if any) printed product has this product encoded on it.
	 * 
	 * @return The code that indicates which (if any) printed product has this product encoded on it.
	 */
	@Override
	public short getTpbCode()
	{
		// Byte 18 packs the profile link flag (0x80) with the top 4 bits of the 12-bit TPB code.
		// Bits 0x70 are not part of either field and are dropped here.
		byte wholeByte = fileBytes.get(18);
		wholeByte &= 0x0F;
		
		// The high nibble and byte 19 are joined big-endian, so 0x85 and 0x2A give 0x052A. The
		// result is always between 0 and 4095.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2); 
		byteBuffer.put(wholeByte); 
		byteBuffer.put(fileBytes.get(19));
		
		return byteBuffer.getShort(0);
	}
	
	/**
	 * Sets the code that indicates which (if any) printed product has this product encoded on it.
	 * 
	 * @param tpbCode
	 *            The code that indicates which (if any) printed product has this product encoded on it.
	 */
	@Override
	public void setTpbCode(short tpbCode)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(2); 
		byteBuffer.putShort(tpbCode);
		
		byte wholeByte = fileBytes.get(18);
		// Only the low 12 bits of tpbCode are stored. The upper nibble of byte 18 is kept, so the
		// profile link flag and bits 0x70 survive.
		wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));
		fileBytes.put(18, wholeByte);
		fileBytes.put(19, byteBuffer.get(1));
	}

	/**
	 * Gets the Range Load Sequence Number.
	 * 
	 * @return The Range Load Sequence Number.
	 */
	@Override
	public long getRangeLoadSeqNo()
	{
		// The 4 bytes at offsets 20 to 23 are read big-endian and returned as an unsigned value.
		return fileBytes.getInt(20) & 0xFFFFFFFFL;
	}

	/**
	 * Sets the Range Load Sequence Number.
	 * 
	 * @param rangeLoadSeqNo
	 *            The Range Load Sequence Number.
	 */
	@Override
	public void setRangeLoadSeqNo(long rangeLoadSeqNo)
	{
		final int rangeLoadSeqNoInt = (int) (rangeLoadSeqNo & 0xFFFFFFFFL);
		fileBytes.putInt(20, rangeLoadSeqNoInt);
	}


	/**
	 * Gets the CRC for this file.
	 * 
	 * @return The CRC for this file.
	 */
	@Override
	public short getCRC()
	{
		// The CRC is stored little-endian, unlike every other multi-byte field. The order is
		// switched back to big-endian afterwards because the other accessors rely on it. An
		// exception between the two calls would leave the buffer in little-endian order.
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		short crc = fileBytes.getShort(30);
		fileBytes.order(ByteOrder.BIG_ENDIAN);
		return crc;
	}

	/**
	 * Sets the CRC for this file.
	 * 
	 * @param crc
	 *            The CRC for this file.
	 */
	@Override
	public void setCRC(short crc)
	{
		// Stored little-endian, so 0x1234 is written as 34 12 at offsets 30 and 31.
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		fileBytes.putShort(30, crc);
		fileBytes.order(ByteOrder.BIG_ENDIAN);
	}
	
	@Override
	public String toString()
	{
		String result = "";
	
		// An unrecognised product type byte depends on getByValue. If that returns null, the
		// name() call below throws.
		Constants.ProductType productType = Constants.ProductType.getByValue((byte) getProductType());
		
		result += "\tPRODUCT FILE (Version " + getFileVersion() + ")\n";		
		// This prints byte 0 signed, as returned by toByteArray.
		result += "\tProduct byte[0]: " + toByteArray()[0] + "\n";
		result += String.format("\tProduct Type: %s (%d)\n", productType.name(), getProductType() & 0xFF);
		result += String.format("\tDesignator: %d\n", getDesignator() & 0xFF);
		result += String.format("\tDesignator Details: %d\n", getDesignatorDetails() & 0xFF);
		result += String.format("\tStart Date: %d\n", getStartDate() & 0xFFFF);
		result += String.format("\tExp Date: %d\n", getExpDate() & 0xFFFF);
		result += String.format("\tSource Zone: %d\n", getSourceZone() & 0xFF);
		result += String.format("\tDest Zone: %d\n", getDestinationZone() & 0xFF);
		result += String.format("\tMfg Id: %d\n", getMfgId() & 0xFF);
		result += String.format("\tEquip Type: %d\n", getEquipmentType() & 0xFF);
		result += String.format("\tEquip Id: %d\n", getEquipmentId());
		result += String.format("\tInd Load Seq No: %d\n", getIndividualLoadSeqNo() & 0xFF);
		result += String.format("\tIs Registered: %s\n", getIsRegistered());
		result += String.format("\tIs Tpb Lock: %s\n", getIsTpbLock());
		result += String.format("\tIs Auto Backend: %s\n", getIsAutoRechargeBackend());
		result += String.format("\tIs Auto Purse1: %s\n", getIsAutoRechargePurse1());
		result += String.format("\tIs Auto Purse2: %s\n", getIsAutoRechargePurse2());
		result += String.format("\tIs Link to Profile: %s\n", getIsLinkedToUserProfile());
		result += String.format("\tTbpCode: %d\n", getTpbCode() & 0xFFFF);

		result += String.format("\tRange Load Seq No: %d\n", getRangeLoadSeqNo());
		
		result += String.format("\tCRC: %04X\n", getCRC() & 0xFFFF);
		
		return result;
	}
}
