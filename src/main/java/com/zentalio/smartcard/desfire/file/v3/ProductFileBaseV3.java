package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.ProductFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Abstract implementation of Product file, version 3.
 */
public abstract class ProductFileBaseV3 extends BackedUpFileBase implements ProductFile
{
	/**
	 * Every offset in this class and its subclasses must stay below this size; the CRC occupies
	 * the last two bytes, 30 and 31.
	 */
	private static final int PRODUCT_FILE_SIZE = 32;
	private static final short ACCESS_RIGHTS = 0x4823;
	/**
	 * Default Constructor
	 */
	public ProductFileBaseV3()
	{		
	}
	
	/**
	 * Byte Array Constructor
	 * @param bytes		Byte Array containing file information
	 */
	public ProductFileBaseV3(final byte[] bytes)
	{
		super(bytes);
	}
	
	/**
	 * Returns the version id for this file type.
	 * @return
	 */
	public byte getFileVersion()
	{
		return 3;
	}
	
    /**
     * The Size of the File
     * @return
     */
    public int getFileSize()
    {
    	return PRODUCT_FILE_SIZE;
    }

	public short getAccessRights()
	{
		return ACCESS_RIGHTS;
	}

    /**
     * The Product Type
     * @return
     */
	public short getProductType()
	{
		// The value is one unsigned byte returned widened, so it ranges 0–255 and never comes back
		// negative.
		return (short) (fileBytes.get(1) & 0xFF);
	}
	
	/**
	 * The Product Type
	 * @param	productType
	 */
	public void setProductType(final short productType)
	{
		// Only the low 8 bits are stored; 0x1FF is written as 0xFF and reads back as 255.
		final byte productTypeByte = (byte) (productType & 0xFF);
		fileBytes.put(1, productTypeByte);
	}
	
	/**
	 * The Designator
	 * @return
	 */
	public short getDesignator()
	{
		return (short) (fileBytes.get(2) & 0xFF);
	}
	
	/**
	 * The Designator
	 * @param	designator
	 */
	public void setDesignator(final short designator)
	{
		final byte designatorByte = (byte) (designator & 0xFF);
		fileBytes.put(2, designatorByte);
	}
	
	/**
	 * The Designator Details
	 * @return
	 */
	public short getDesignatorDetails()
	{
		return (short) (fileBytes.get(3) & 0xFF);
	}
	
	/**
	 * The Designator Details
	 * @param 	designatorDetails
	 */
	public void setDesignatorDetails(final short designatorDetails)
	{
		byte designatorDetailsByte = (byte) (designatorDetails & 0xFF);
		fileBytes.put(3, designatorDetailsByte);
	}
	
	/**
	 * The Start Date
	 * @return
	 */
	public int getStartDate()
	{
		// This is an unsigned 16-bit big-endian field at bytes 4–5; bytes 0x01 0x2C read back as
		// 300.
		return (fileBytes.getShort(4) & 0xFFFF);
	}
	
	/**
	 * The Start Date
	 * @param	startDate
	 */
	public void setStartDate(final int startDate)
	{
		// Values above 65535 wrap, so 65536 is stored as 0.
		final short startDateShort = (short) (startDate & 0xFFFF);
		fileBytes.putShort(4, startDateShort);
	}
	
	/**
	 * The Expiration Date
	 * @return
	 */
	public int getExpDate()
	{
		// This is an unsigned 16-bit big-endian field at bytes 6–7, with the same range as the
		// start date.
		return (fileBytes.getShort(6) & 0xFFFF);
	}
	
	/**
	 * The Expiration Date
	 * @param	expDate
	 */
	public void setExpDate(final int expDate)
	{
		final short expDateShort = (short) (expDate & 0xFFFF);
		fileBytes.putShort(6, expDateShort);
	}
	
	/**
	 * The Source Zone
	 * @return
	 */
	public short getSourceZone()
	{
		return (short) (fileBytes.get(8) & 0xFF);
	}
	
	/**
	 * The Source Zone
	 * @param 	sourceZone
	 */
	public void setSourceZone(final short sourceZone)
	{
		final byte sourceZoneByte = (byte) (sourceZone & 0xFF);
		fileBytes.put(8, sourceZoneByte);
	}
	
	/**
	 * The Destination Zone
	 * @return
	 */
	public short getDestinationZone()
	{
		return (short) (fileBytes.get(9) & 0xFF);
	}
	
	/**
	 * The Destination Zone
	 * @param 	destinationZone
	 */
	public void setDestinationZone(final short destinationZone)
	{
		byte destinationZoneByte = (byte) (destinationZone & 0xFF);
		fileBytes.put(9, destinationZoneByte);
	}
	
	/**
	 * The Manufacturer Id
	 * @return
	 */
	public short getMfgId()
	{
		return (short) (fileBytes.get(10) & 0xFF);
	}
	
	/**
	 * The Manufacturer Id
	 * @param	mfgId
	 */
	public void setMfgId(final short mfgId)
	{
		final byte mfgIdByte = (byte) (mfgId & 0xFF);
		fileBytes.put(10, mfgIdByte);
	}
	
	/**
	 * The Equipment Type
	 * @return
	 */
	public short getEquipmentType()
	{
		return (short) (fileBytes.get(11) & 0xFF);
	}
	
	/**
	 * The Equipment Type
	 * @param	equipmentType
	 */
	public void setEquipmentType(final short equipmentType)
	{
		final byte equipmentTypeByte = (byte) (equipmentType & 0xFF);
		fileBytes.put(11, equipmentTypeByte);
	}
	
	/**
	 * The Equipment Id
	 * @return	
	 */
	public long getEquipmentId()
	{
		// The long mask keeps the value unsigned, so bytes FF FF FF FF read as 4294967295 instead
		// of -1.
		return (fileBytes.getInt(12) & 0xFFFFFFFFL);
	}
	
	/**
	 * The Equipment Id
	 * @param	equipmentId
	 */
	public void setEquipmentId(final long equipmentId)
	{
		// The int cast keeps only the low 32 bits, so 0x100000005 is stored as 5.
		final int equipmentIdInt = (int) (equipmentId & 0xFFFFFFFF);
		fileBytes.putInt(12, equipmentIdInt);
	}
	
	
	/**
	 * The Individual Load Sequence Number.
	 * @return
	 */
	public short getIndividualLoadSeqNo()
	{
		// This is separate from the list file's individual load sequence number at its own byte
		// 23.
		return (short) (fileBytes.get(16) & 0xFF);
	}
	
	/**
	 * The Individual Load Sequence Number.
	 * @param 	individualLoadSeqNo
	 */
	public void setIndividualLoadSeqNo(final short individualLoadSeqNo)
	{
		final byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xFF);
		fileBytes.put(16, individualLoadSeqNoByte);
	}
	
	/**
	 * Is Registered
	 * @return
	 */
	public boolean getIsRegistered()
	{
		// Byte 17 holds the registered flag in bit 7 and the TPB lock in bit 6; each setter reads
		// the byte first so the other bits survive.
		final byte wholeByte = this.fileBytes.get(17);
		return (wholeByte & 0x80) == 0x80;
	}
	
	/**
	 * Is Registered
	 * @param 	isRegistered
	 */
	public void setIsRegistered(final boolean isRegistered)
	{
		byte wholeByte = this.fileBytes.get(17);
		if(isRegistered)
		{
			wholeByte |= 0x80;
		}
		else
		{
			// Clearing only bit 7 leaves the TPB lock and the other low bits unchanged.
			wholeByte &= 0x7F;
		}
		this.fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Is TPB Lock
	 * @return
	 */
	public boolean getIsTpbLock()
	{
		final byte wholeByte = this.fileBytes.get(17);
		return (wholeByte & 0x40) == 0x40;
	}
	
	/**
	 * Is TPB Lock
	 * @param 	isTpbLock
	 */
	public void setIsTpbLock(final boolean isTpbLock)
	{
		byte wholeByte = this.fileBytes.get(17);
		if(isTpbLock)
		{
			wholeByte |= 0x40;
		}
		else
		{
			// 0xBF clears only bit 6 and keeps the registered flag in bit 7.
			wholeByte &=  0xBF;
		}
		this.fileBytes.put(17, wholeByte);
	}
	
	/**
	 * Is linked to user profile
	 * @return
	 */
	public boolean getIsLinkedToUserProfile()
	{
		// Byte 18 is shared: bit 7 is the profile link flag and the low nibble holds the top four
		// bits of the TPB code.
		final byte wholeByte = this.fileBytes.get(18);
		return (wholeByte & 0x80) == 0x80;
	}
	
	/**
	 * Is linked to user profile
	 * @param 	isLinkedToUserProfile
	 */
	public void setIsLinkedToUserProfile(final boolean isLinkedToUserProfile)
	{
		byte wholeByte = this.fileBytes.get(18);
		if(isLinkedToUserProfile)
		{
			wholeByte |= 0x80;
		}
		else
		{
			// The TPB code nibble in bits 0–3 must survive this write.
			wholeByte &= 0x7F;
		}
		this.fileBytes.put(18, wholeByte);
	}
	
	/**
	 * TPB Code
	 * @return
	 */
	public short getTpbCode()
	{
		// The TPB code is 12 bits: the low nibble of byte 18 gives the high bits and byte 19 gives
		// the low bits. Bytes 0x8A 0x34 give 0x0A34, which is 2612, and the flag bit is dropped.
		byte wholeByte = this.fileBytes.get(18);
		wholeByte &= 0x0F;
		final ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.put(wholeByte);
		byteBuffer.put(this.fileBytes.get(19));
		
		// A fresh buffer is big-endian, so the first byte put becomes the high byte of the short.
		return byteBuffer.getShort(0);
	}
	
	/**
	 * TPB Code
	 * @param tpbCode
	 */
	public void setTpbCode(final short tpbCode)
	{		
		final ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.putShort(tpbCode);
		byte wholeByte = this.fileBytes.get(18);
		// Bits 4–7 of byte 18, including the profile link flag, are kept. Bits above 12 in tpbCode
		// are discarded, so 0x1234 is stored as 0x234.
		wholeByte = (byte)((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));		
		this.fileBytes.put(18, wholeByte);
		this.fileBytes.put(19, byteBuffer.get(1));
	}

    /**
     * Range Load Sequence Number.
     * @return
     */
	public long getRangeLoadSeqNo()
	{
		// This is an unsigned 32-bit big-endian field at bytes 20–23, read as a long so values
		// above 2^31 stay positive.
		return (fileBytes.getInt(20) & 0xFFFFFFFFL);
	}
	
    /**
     * Range Load Sequence Number.
     * @param 	rangeLoadSeqNo
     */
	public void setRangeLoadSeqNo(final long rangeLoadSeqNo)
	{
		final int rangeLoadSeqNoInt = (int) (rangeLoadSeqNo & 0xFFFFFFFF);
		fileBytes.putInt(20, rangeLoadSeqNoInt);
	}
	
	/**
	 * CRC for file
	 * @return
	 */
	public short getCRC()
	{
		// The CRC is stored little-endian, unlike every other field. The order is switched only
		// for this read and then set back to big-endian, which the other accessors rely on.
		this.fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		final short crc = this.fileBytes.getShort(30);
		this.fileBytes.order(ByteOrder.BIG_ENDIAN);
		return crc;
	}
	
	/**
	 * CRC for file
	 * @param crc
	 */
	public void setCRC(final short crc)
	{	
		// The order is switched back to big-endian at once; otherwise later multi-byte accessors
		// would read and write swapped bytes.
		this.fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		this.fileBytes.putShort(30, crc);
		this.fileBytes.order(ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * To string method
	 */
	public String toString()
	{
		String result = "";
		// The type is looked up from the raw byte, so this line depends on the stored type being
		// one the enum knows.
		final Constants.ProductType productType = Constants.ProductType.getByValue((byte)this.getProductType());
		result += String.format("\tProduct Type: %s (%d)\n", productType.name(), this.getProductType() & 0xFF);
    	result += String.format("\tDesignator: %d\n", this.getDesignator() & 0xFF);
    	result += String.format("\tDesignator Details: %d\n", this.getDesignatorDetails() & 0xFF);
    	result += String.format("\tStart Date: %d\n", this.getStartDate() & 0xFFFF);
    	result += String.format("\tExp Date: %d\n", this.getExpDate() & 0xFFFF);
    	result += String.format("\tSource Zone: %d\n", this.getSourceZone() & 0xFF);
    	result += String.format("\tDest Zone: %d\n", this.getDestinationZone() & 0xFF);
    	result += String.format("\tMfg Id: %d\n", this.getMfgId() & 0xFF);
    	result += String.format("\tEquip Type: %d\n", this.getEquipmentType() & 0xFF);
    	result += String.format("\tEquip Id: %d\n", this.getEquipmentId());
    	result += String.format("\tInd Load Seq No: %d\n", this.getIndividualLoadSeqNo() & 0xFF);
    	result += String.format("\tIs Registered: %s\n", this.getIsRegistered());
    	result += String.format("\tIs Tpb Lock: %s\n", this.getIsTpbLock());
    	result += String.format("\tIs Link to Profile: %s\n", this.getIsLinkedToUserProfile());
    	result += String.format("\tTbpCode: %d\n", this.getTpbCode() & 0xFFFF);
    	result += String.format("\tRange Load Seq No: %d\n", this.getRangeLoadSeqNo());
    	// The mask shows the CRC as four unsigned hex digits; 0xFFFF would otherwise print as a
    	// negative short.
    	result += String.format("\tCRC: %04X\n", this.getCRC() & 0xFFFF);
    	
    	return result;
	}
}
