package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.ProductListFile;

import java.nio.ByteOrder;

/**
 * Version 2 of the Product List file.
 * 
 */
public class ProductListFileV2 extends BackedUpFileBase implements ProductListFile
{
	/**
	 * Creates a new instance of this class.
	 */
	public ProductListFileV2()
	{
		super();
	}
		
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param fileBytes
	 *            The contents of this file.
	 */
	public ProductListFileV2(byte[] fileBytes)
	{
		super(fileBytes);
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
		// The file is 32 bytes, with the CRC in the last two.
		return 32;
	}	
	
	/**
	 * Gets the purses status.
	 * 
	 * @return The low 4 bits of byte 1 of this file.
	 */
	public byte getPursesStatus()
	{
		// Only the low nibble of byte 1 is the purse status. The high nibble belongs to a product
		// list entry slot, so the setter must preserve it.
		byte wholeByte = fileBytes.get(1);
		return (byte) (wholeByte & 0x0F);
	}
	
	/**
	 * Sets the purses status.
	 * 
	 * @param pursesStatus
	 *            The low 4 bits of byte 1 of this file.
	 */
	public void setPursesStatus(byte pursesStatus)
	{
		byte wholeByte = fileBytes.get(1);
		wholeByte = (byte) ((wholeByte & 0xF0) | (pursesStatus & 0x0F));
		fileBytes.put(1, wholeByte);
	}	
	
	/**
	 * Gets the priority and condition for the specified product number.
	 * 
	 * @param productNumber
	 *            The product number to fetch the priority and condition for.
	 * @return The priority and condition for the specified product number.
	 */
	@Override
	public short getProductPriorityAndCondition(ProductNumber productNumber)
	{
		// Each product takes two bytes at offset number×2: priority and condition, then the type
		// in the low nibble of the next byte. For product number 3, these are bytes 6 and 7. The
		// product number must keep those offsets below 22, where the loyalty counter starts.
		final int byteNumber = productNumber.getProductNumber() * 2;
		return (short) (fileBytes.get(byteNumber) & 0xFF);
	}

	/**
	 * Sets the priority and condition for the specified product number.
	 * 
	 * @param productNumber
	 *            The product number to set the priority and condition for.
	 * @param priorityAndCondition
	 *            The priority and condition for the specified product number.
	 */
	@Override
	public void setProductPriorityAndCondition(ProductNumber productNumber, short priorityAndCondition)
	{
		final int byteNumber = productNumber.getProductNumber() * 2;
		final byte priorityAndConditionByte = (byte) (priorityAndCondition & 0xFF);
		fileBytes.put(byteNumber, priorityAndConditionByte);
	}

	/**
	 * Returns the product type associated with the specified product number.
	 * 
	 * @param productNumber
	 *            The product number to return the product type for.
	 * @return The product type associated with the specified product number.
	 */
	@Override
	public byte getProductType(ProductNumber productNumber)
	{
		// Only the low nibble holds the type. The high nibble of that byte is preserved by the
		// setter.
		final int byteNumber = productNumber.getProductNumber() * 2 + 1;
		byte wholeByte = fileBytes.get(byteNumber);
		return (byte) (wholeByte & 0x0F);
	}

	/**
	 * Sets the product type associated with the specified product number.
	 * 
	 * @param productNumber
	 *            The product number to sets the product type for.
	 * @param productType
	 *            The product type associated with the specified product number.
	 */
	@Override
	public void setProductType(ProductNumber productNumber, byte productType)
	{
		final int byteNumber = productNumber.getProductNumber() * 2 + 1;
		byte wholeByte = fileBytes.get(byteNumber);
		wholeByte = (byte) ((wholeByte & 0xF0) | (productType & 0x0F));
		fileBytes.put(byteNumber, wholeByte);
	}

	/**
	 * Returns current sequence number of the loyalty program counter.
	 * 
	 * @return The current sequence number of the loyalty program counter.
	 */
	public byte getLoyaltyProgramCounter()
	{
		// Returned signed, so 0xFF reads as -1.
		return fileBytes.get(22);
	}
	
	/**
	 * Sets current sequence number of the loyalty program counter.
	 * 
	 * @param loyaltyProgramCounter
	 *            The current sequence number of the loyalty program counter.
	 */	
	public void setLoyaltyProgramCounter(byte loyaltyProgramCounter)
	{
		fileBytes.put(22, loyaltyProgramCounter);
	}

	/**
	 * Gets the Individual Load Sequence Number.
	 * 
	 * @return The Individual Load Sequence Number.
	 */
	@Override
	public short getIndividualLoadSeqNo()
	{
		return (short) (fileBytes.get(23) & 0xFF);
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
		fileBytes.put(23, individualLoadSeqNoByte);
	}

	/**
	 * Gets the Range Load Sequence Number.
	 * 
	 * @return The Range Load Sequence Number.
	 */
	@Override
	public long getRangeLoadSeqNo()
	{
		return fileBytes.getInt(24) & 0xFFFFFFFFL;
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
		fileBytes.putInt(24, rangeLoadSeqNoInt);
	}

	/**
	 * Gets the flag indicating the transfer status
	 * 
	 * @return The transfer status flag.
	 */
	public boolean getTransferStatus() 
	{
		// Byte 28 holds four flags: 0x80 transfer status, 0x40 registered, 0x20 bad listed and
		// 0x10 negative allowed. Setters rewrite the whole byte and keep the other bits.
		return (fileBytes.get(28) & 0x80) == 0x80;
	}

	/**
	 * Sets the flag indicating the transfer status
	 * 
	 */
	public void setTransferStatus(boolean transferStatus)
	{
		byte wholeByte = fileBytes.get(28);
		if (transferStatus)
		{
			wholeByte |= 0x80;
		}
		else
		{
			wholeByte &= 0x7F;
		}
		fileBytes.put(28, wholeByte);
	}

	@Override
	public boolean getIsCardRegistered() 
	{
		return (fileBytes.get(28) & 0x40) == 64;
	}

	@Override
	public void setIsCardRegistered(boolean registered)
	{
		byte wholeByte = fileBytes.get(28);
		if (registered)
		{
			wholeByte |= 0x40;
		}
		else
		{
			wholeByte &= 0xBF;
		}
		fileBytes.put(28, wholeByte);
	}

	/**
	 * Gets the flag indicating if the card is bad listed.
	 * 
	 * @return True if the card is bad listed, false otherwise.
	 */
	@Override
	public boolean getIsCardBadListed()
	{
		return (fileBytes.get(28) & 0x20) == 32;
	}

	@Override
	public void setIsCardBadListed(boolean badListed)
	{
		byte wholeByte = fileBytes.get(28);
		if (badListed)
		{
			wholeByte |= 0x20;
		}
		else
		{
			wholeByte &= 0xDF;
		}
		fileBytes.put(28, wholeByte);
	}

	/**
	 * Gets the flag indicating if the card is negative allowed
	 * 
	 * @return True if the card is negative allowed, false otherwise.
	 */
	public boolean getNegativeAllowed()
	{
		return (fileBytes.get(28) & 0x10) == 16;
	}

	/**
	 * Sets the flag indicating if the card is negative allowed
	 * 
	 */
	public void setNegativeAllowed(boolean negativeAllowed)
	{
		byte wholeByte = fileBytes.get(28);
		if (negativeAllowed)
		{
			wholeByte |= 0x10;
		}
		else
		{
			wholeByte &= 0xEF;
		}
		fileBytes.put(28, wholeByte);
	}
	
	/**
	 * Gets the additional card status information
	 * 
	 * @return The additional card status information
	 */
	@Override
	public byte getAccessibilityFlags()
	{
		// The top three bits of byte 29 hold the accessibility flags, and the low five hold the
		// preferred language. The >>> acts on the sign-extended int, so the 0x07 mask is required.
		// For 0xE5 it gives 7.
		return (byte) ((fileBytes.get(29) >>> 5) & 0x07);
	}
	
	/**
	 * Sets the additional card status information
	 * 
	 * @param accessibilityFlags
	 *            The additional card status information
	 */
	@Override
	public void setAccessibilityFlags(byte accessibilityFlags)
	{
		byte wholeByte = fileBytes.get(29);
		// Values above 7 are truncated to 3 bits, and the language bits are kept.
		wholeByte = (byte) ((wholeByte & 0x1F) | ((accessibilityFlags & 0x07) << 5));
		fileBytes.put(29, wholeByte);
	}
	
	/**
	 * Gets the additional card information, preferred language
	 * 
	 * @return The value of the preferred language
	 */
	@Override
	public byte getPreferredLanguage()
	{
		return (byte) (fileBytes.get(29) & 0x1F);
	}
	
	/**
	 * Sets additional card information, preferred language
	 * 
	 * @param preferredLanguage
	 *            The additional card information, preferred language
	 */
	@Override
	public void setPreferredLanguage(byte preferredLanguage)
	{
		byte wholeByte = fileBytes.get(29);
		// Only 5 bits fit, so a language of 33 is stored as 1.
		wholeByte = (byte) ((wholeByte & 0xE0) | (preferredLanguage & 0x1F));
		fileBytes.put(29, wholeByte);		
	}	
	
	/**
	 * Gets the CRC for this file.
	 * 
	 * @return The CRC for this file.
	 */
	@Override
	public short getCRC()
	{
		// The CRC is little-endian, and the buffer is restored to big-endian for the other fields.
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
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		fileBytes.putShort(30, crc);
		fileBytes.order(ByteOrder.BIG_ENDIAN);	
	}	
	
	/**
	 * Method to return the string representation of the product list file.
	 */
	@Override
	public String toString()
	{
		String result = "";

		// Lines end with the platform separator here, while product file toString uses "\n".
		result += "PRODUCT LIST FILE (Version " + getFileVersion() + ")" + System.getProperty("line.separator");
		result += "Product List - byte[0] : " + toByteArray()[0] + System.getProperty("line.separator");
		result += "Product List - Accessibility Flags : " + getAccessibilityFlags() + System.getProperty("line.separator");
		result += "Product List - Is Card Badlisted : " + getIsCardBadListed() + System.getProperty("line.separator");
		result += "Product List - Is Card Registered: " + getIsCardRegistered() + System.getProperty("line.separator");
		result += "Product List - Prefererred Language: " + getPreferredLanguage() + System.getProperty("line.separator");
		result += "Product List - Loyalty Program Counter: " + getLoyaltyProgramCounter() + System.getProperty("line.separator");
		result += "Product List - Purses Status: " + getPursesStatus() + System.getProperty("line.separator");
		result += "Product List - Transfer Status: " + getTransferStatus() + System.getProperty("line.separator");
		result += "Product List - Negative Allowed: " + getNegativeAllowed() + System.getProperty("line.separator");
		result += "Product List - Individual Load Seq No: " + getIndividualLoadSeqNo() + System.getProperty("line.separator");
		result += "Product List - Range Load Seq No: " + getRangeLoadSeqNo() + System.getProperty("line.separator");
		result += String.format("Product List - CRC: %04X", getCRC() & 0xFFFF) + System.getProperty("line.separator");

		return result;		
	}	
}
