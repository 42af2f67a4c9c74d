package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.ProductListFile;

import java.nio.ByteOrder;

/**
 * Product List File V3 Class
 */
public class ProductListFileV3 extends BackedUpFileBase implements ProductListFile
{
	/**
	 * Default Constructor
	 */
	public ProductListFileV3()
	{		
	}
	
	/**
	 * Byte Array Constructor
	 * @param bytes		Byte array to create file from
	 */
	public ProductListFileV3(final byte[] bytes)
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
    	// The layout uses offsets up to 31, with the CRC in bytes 30–31.
    	return 32;
    }
	
	/**
	 * The Purses Status Id
	 * @return
	 */
	public byte getPursesStatus()
	{
		// Only the low nibble of byte 1 is the purses status, so values range 0–15 and the upper
		// nibble is ignored.
		final byte wholeByte = this.fileBytes.get(1);
		return (byte)(wholeByte & 0x0F);
	}
	
	/**
	 * The Purses Status Id
	 * @param 	pursesStatus
	 */
	public void setPursesStatus(final byte pursesStatus)
	{
		byte wholeByte = this.fileBytes.get(1);
		// The upper nibble of byte 1 is kept, and only 4 bits of pursesStatus are stored, so 0x13
		// is written as 3.
		wholeByte = (byte)((wholeByte & 0xF0) | (pursesStatus & 0x0F));
		this.fileBytes.put(1, wholeByte);
	}
	
	/**
	 * The Product Priority and Condition
	 * @param 	productNumber		ProductNumber of product to read
	 * @return
	 */
	public short getProductPriorityAndCondition(final ProductNumber productNumber)
	{
		// Each product number owns a two-byte pair starting at twice its number; product number 3
		// uses bytes 6 and 7.
		final int byteNumber = (productNumber.getProductNumber() *2);
		return (short) (this.fileBytes.get(byteNumber) & 0xFF);
	}
	
	/**
	 * The Product Priority and Condition
	 * @param 	productNumber		ProductNumber of product to update
	 * @param 	priorityAndCondition
	 */
	public void setProductPriorityAndCondition(final ProductNumber productNumber, final short priorityAndCondition)
	{
		// This must use the same offset rule as the getter, twice the product number.
		final int byteNumber = (productNumber.getProductNumber() *2);
		final byte priorityAndConditionByte = (byte) (priorityAndCondition & 0xFF);
		this.fileBytes.put(byteNumber, priorityAndConditionByte);
	}
	
	/**
	 * ProductType for the Product Number provided.
	 * @param 	productNumber		ProductNumber being checked.
	 * @return
	 */
	public byte getProductType(final ProductNumber productNumber)
	{
		// The type is in the low nibble of the second byte of the product's pair; product number 3
		// reads byte 7.
		final int byteNumber = (productNumber.getProductNumber() *2) + 1;
		final byte wholeByte = this.fileBytes.get(byteNumber);
		return((byte)(wholeByte & 0x0F));
	}
	
	/**
	 * ProductType for the Product Number provided.
	 * @param 	productNumber		ProductNumber being checked.
	 * @param 	productType
	 */
	public void setProductType(final ProductNumber productNumber, final byte productType)
	{
		final int byteNumber = (productNumber.getProductNumber() *2) + 1;
		byte wholeByte = this.fileBytes.get(byteNumber);
		// The upper nibble of that byte is preserved, and only types 0–15 fit.
		wholeByte = (byte)((wholeByte & 0xF0) | (productType & 0x0F));
		this.fileBytes.put(byteNumber, wholeByte);
	}
	
	/**
	 * Loyalty Program Counter for this card.
	 * @return
	 */
	public byte getLoyaltyProgramCounter()
	{
		// The raw byte is returned signed, so counter values above 127 come back negative.
		return this.fileBytes.get(22);
	}
	
	/**
	 * Loyalty Program Counter for this card.
	 * @param 	loyaltyProgramCounter
	 */
	public void setLoyaltyProgramCounter(final byte loyaltyProgramCounter)
	{
		this.fileBytes.put(22, loyaltyProgramCounter);
	}

	/**
	 * The Individual Load Sequence Number.
	 * @return
	 */
	public short getIndividualLoadSeqNo()
	{
		return (short) (this.fileBytes.get(23) & 0xFF);
	}
	
	/**
	 * The Individual Load Sequence Number.
	 * @param 	individualLoadSeqNo
	 */
	public void setIndividualLoadSeqNo(final short individualLoadSeqNo)
	{
		final byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xFF);
		this.fileBytes.put(23, individualLoadSeqNoByte);
	}
	
	/**
	 * Range Load Sequence Number.
	 * @return
	 */
	public long getRangeLoadSeqNo()
	{
		// This is an unsigned 32-bit big-endian field at bytes 24–27 of this file, a different
		// offset from the product file's copy.
		return (this.fileBytes.getInt(24) & 0xFFFFFFFFL);
	}
	
    /**
     * Range Load Sequence Number.
     * @param 	rangeLoadSeqNo
     */
	public void setRangeLoadSeqNo(final long rangeLoadSeqNo)
	{
		final int rangeLoadSeqNoInt = (int) (rangeLoadSeqNo & 0xFFFFFFFF);
		fileBytes.putInt(24, rangeLoadSeqNoInt);
	}
	
	/**
	 * Transfer Status Flag
	 * @return
	 */
	public boolean getTransferStatus()
	{
		// Byte 28 packs six flags: bit 7 transfer, bit 6 registered, bit 5 badlisted, bit 4
		// negative allowed, bit 3 pay-as-you-go and bit 2 bonus. Every setter does a
		// read-modify-write so that the other flags survive.
		final byte wholeByte = this.fileBytes.get(28);
		return ((wholeByte & 0x80) == 0x80);
	}
	
	/**
	 * Transfer Status Flag
	 * @param 	transferStatus
	 */
	public void setTransferStatus(final boolean transferStatus)
	{
		byte wholeByte = this.fileBytes.get(28);
		if(transferStatus)
		{
			wholeByte |= 0x80;		
		}
		else
		{
			// The complement clears only bit 7 of the byte.
			wholeByte &= ~0x80;
		}
		this.fileBytes.put(28, wholeByte);
	}
	
	/**
	 * Is Card Registered Flag
	 * @return
	 */
	public boolean getIsCardRegistered()
	{
		final byte wholeByte = this.fileBytes.get(28);
		return ((wholeByte & 0x40) == 0x40);
	}
	
	/**
	 * Is Card Registered Flag
	 * @param 	isCardRegistered
	 */
	public void setIsCardRegistered(final boolean isCardRegistered)
	{
		byte wholeByte = this.fileBytes.get(28);
		if(isCardRegistered)
		{
			wholeByte |= 0x40;		
		}
		else
		{
			wholeByte &= ~0x40;
		}
		this.fileBytes.put(28, wholeByte);
	}
	
	/**
	 * Is Card Badlisted
	 * @return
	 */
	public boolean getIsCardBadListed()
	{
		final byte wholeByte = this.fileBytes.get(28);
		return ((wholeByte & 0x20) == 0x20);
	}
	
	/**
	 * Is Card Badlisted
	 * @param 	isCardBadListed
	 */
	public void setIsCardBadListed(final boolean isCardBadListed)
	{
		byte wholeByte = this.fileBytes.get(28);
		if(isCardBadListed)
		{
			wholeByte |= 0x20;		
		}
		else
		{
			wholeByte &= ~0x20;
		}
		this.fileBytes.put(28, wholeByte);
	}
	
	/**
	 * Negative Allowed Flag
	 * @return
	 */
	public boolean getNegativeAllowed()
	{
		final byte wholeByte = this.fileBytes.get(28);
		return ((wholeByte & 0x10) == 0x10);
	}
	
	/**
	 * Negative Allowed Flag
	 * @param 	negativeAllowed
	 */
	public void setNegativeAllowed(final boolean negativeAllowed)
	{
		byte wholeByte = this.fileBytes.get(28);
		if(negativeAllowed)
		{
			wholeByte |= 0x10;		
		}
		else
		{
			wholeByte &= ~0x10;
		}
		this.fileBytes.put(28, wholeByte);
	}
	
	/**
	 * PayAs You Go Status
	 * @return
	 */
	public boolean getPayAsYouGoStatus()
	{
		final byte wholeByte = this.fileBytes.get(28);
		return ((wholeByte & 0x08) == 0x08);
	}
	
	/**
	 * PayAs You Go Status
	 * @param 	payAsYouGoStatus
	 */
	public void setPayAsYouGoStatus(final boolean payAsYouGoStatus)
	{
		byte wholeByte = this.fileBytes.get(28);
		if(payAsYouGoStatus)
		{
			wholeByte |= 0x08;		
		}
		else
		{
			wholeByte &= ~0x08;
		}
		this.fileBytes.put(28, wholeByte);
	}
	
	/**
	 * Bonus Status
	 * @return
	 */
	public boolean getBonusStatus()
	{
		final byte wholeByte = this.fileBytes.get(28);
		return ((wholeByte & 0x04) == 0x04);
	}
	
	/**
	 * Bonus Status
	 * @param 	bonusStatus
	 */
	public void setBonusStatus(final boolean bonusStatus)
	{
		byte wholeByte = this.fileBytes.get(28);
		if(bonusStatus)
		{
			wholeByte |= 0x04;		
		}
		else
		{
			wholeByte &= ~0x04;
		}
		this.fileBytes.put(28, wholeByte);
	}

    /**
     * The Accessibility Flags
     * @return
     */
	public byte getAccessibilityFlags()
	{
		// Byte 29 holds the accessibility flags in bits 5–7 and the preferred language in bits
		// 0–4. The byte is sign-extended when shifted, so the 0x07 mask is what keeps the result
		// within 0–7.
		final byte wholeByte = this.fileBytes.get(29);
		return (byte)((wholeByte >>> 5) & 0x07);
	}
	
    /**
     * The Accessibility Flags
     * @param 	accessibilityFlags
     */
	public void setAccessibilityFlags(final byte accessibilityFlags)
	{
		byte wholeByte = this.fileBytes.get(29);
		// Only 3 bits of accessibilityFlags are kept, in bits 5–7. For example, flags 5 with
		// language 3 give 0xA3.
		wholeByte = (byte)((wholeByte & 0x1F) | ((accessibilityFlags & 0x07) << 5));
		this.fileBytes.put(29, wholeByte);	
	}

    /**
     * The Preferred Language
     * @return
     */
	public byte getPreferredLanguage()
	{
		final byte wholeByte = this.fileBytes.get(29);
		return (byte)(wholeByte & 0x1F);
	}
	
	/**
	 * The Preferred Language
	 * @param 	preferredLanguage
	 */
	public void setPreferredLanguage(final byte preferredLanguage)
	{
		byte wholeByte = this.fileBytes.get(29);
		// Language values range 0–31; 33 is stored as 1, and the accessibility bits are kept.
		wholeByte = (byte)((wholeByte & 0xE0) | (preferredLanguage & 0x1F));
		this.fileBytes.put(29, wholeByte);	
	}

	/**
	 * CRC for file
	 * @return
	 */
	public short getCRC()
	{
    	// The CRC is little-endian at bytes 30–31, and the order is restored to big-endian for all
    	// other fields.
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
    	this.fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    	this.fileBytes.putShort(30, crc);
    	this.fileBytes.order(ByteOrder.BIG_ENDIAN);
	}

	public String toString()
	{
		String result = "";

		result += "PRODUCT LIST FILE (Version " + this.getFileVersion() + ")" + System.getProperty("line.separator");
		// This prints the raw first byte, which no accessor in this class decodes, so it appears
		// as a signed number.
		result += "Product List - byte[0] : " + this.toByteArray()[0] + System.getProperty("line.separator");
		result += "Product List - Accessibility Flags : " + this.getAccessibilityFlags() + System.getProperty("line.separator");
		result += "Product List - Is Card Badlisted : " + this.getIsCardBadListed() + System.getProperty("line.separator");
		result += "Product List - Is Card Registered: " + this.getIsCardRegistered() + System.getProperty("line.separator");
		result += "Product List - Prefererred Language: " + this.getPreferredLanguage() + System.getProperty("line.separator");
		result += "Product List - Loyalty Program Counter: " + this.getLoyaltyProgramCounter() + System.getProperty("line.separator");
		result += "Product List - Purses Status: " + this.getPursesStatus() + System.getProperty("line.separator");
		result += "Product List - Transfer Status: " + this.getTransferStatus() + System.getProperty("line.separator");
		result += "Product List - Bonus Status: " + this.getBonusStatus() + System.getProperty("line.separator");
		result += "Product List - Pay As You Go Status: " + this.getPayAsYouGoStatus() + System.getProperty("line.separator");
		result += "Product List - Negative Allowed: " + this.getNegativeAllowed() + System.getProperty("line.separator");
		result += "Product List - Individual Load Seq No: " + this.getIndividualLoadSeqNo() + System.getProperty("line.separator");
		result += "Product List - Range Load Seq No: " + this.getRangeLoadSeqNo() + System.getProperty("line.separator");
		result += String.format("Product List - CRC: %04X", this.getCRC() & 0xFFFF) + System.getProperty("line.separator");

		
		return result;
	}
}
