package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;

/**
 * Stored Value Product File V3
 */
public class StoredValueProductFileV3 extends ProductFileBaseV3 implements StoredValueProductFile
{
	/**
	 * Default Constructor
	 */

	public StoredValueProductFileV3()
	{
		// A new file is tagged as stored value in product byte 1, while the byte array constructor
		// keeps the stored type.
		this.setProductType((short)Constants.ProductType.STORED_VALUE.getProductType());
	}
	
	/**
	 * Byte Array Constructor
	 * @param bytes		Byte array to create the file from
	 */
	public StoredValueProductFileV3(final byte[] bytes)
	{
		super(bytes);
	}
	
	/**
	 * The Remaining Value
	 * @return
	 */
	public int getRemainingValue()
	{
		// Remaining value is unsigned 16-bit big-endian at bytes 24–25, ranging 0–65535. Writing
		// 70000 wraps to 4464.
		return (this.fileBytes.getShort(24) & 0xFFFF);
	}
	
	/**
	 * The Remaining Value
	 * @param 	remainingValue
	 */
	public void setRemainingValue(final int remainingValue)
	{
		final short remainingValueShort = (short) (remainingValue & 0xFFFF);
		this.fileBytes.putShort(24, remainingValueShort);
	}
	
	/**
	 * The Pay As You Go Period End Day
	 * @return
	 */
	public int getPayAsYouGoPeriodEndDay()
	{
		// This is unsigned 16-bit big-endian at bytes 26–27, so it reads the same way as the start
		// and expiry dates.
		return (this.fileBytes.getShort(26) & 0xFFFF);
	}
	
	/**
	 * The Pay As You Go Period End Day
	 * @param payAsYouGoPeriodEndDay
	 */
	public void setPayAsYouGoPeriodEndDay(final int payAsYouGoPeriodEndDay)
	{
		final short payAsYouGoPeriodEndDayShort = (short) (payAsYouGoPeriodEndDay & 0xFFFF);
		this.fileBytes.putShort(26, payAsYouGoPeriodEndDayShort);
	}
	
	/**
	 * The Bonus Ride Count
	 * @return
	 */
	public short getBonusRideCount()
	{
		// The bonus ride count is one unsigned byte, 0–255, at byte 28.
		return (short)(this.fileBytes.get(28) & 0xFF);
	}
	
	/**
	 * The Bonus Ride Count
	 * @param bonusRideCount
	 */
	public void setBonusRideCount(final short bonusRideCount)
	{
		final byte bonusRideCountByte = (byte)(bonusRideCount & 0xFF);
		this.fileBytes.put(28, bonusRideCountByte);
	}
			
	/**
	 * IsNegative Value
	 * @return
	 */
	public boolean getIsNegative()
	{
		// Byte 29 is shared: bit 4 is the negative flag and the low nibble is the pay-as-you-go
		// ride count.
		final byte wholeByte = this.fileBytes.get(29); 
		return (wholeByte & 0x10) == 0x10;
	}
	
	/**
	 * IsNegative Value
	 * @param 	isNegative
	 */
	public void setIsNegative(final boolean isNegative)
	{
		byte wholeByte = this.fileBytes.get(29);
		if(isNegative)
		{
			wholeByte |= 0x10;
		}
		else
		{
			wholeByte &= ~0x10;
		}
		this.fileBytes.put(29, wholeByte);
	}

	/**
	 * The Pay As You Go Ride Count
	 * @return
	 */
	public byte getPayAsYouGoRideCount()
	{
		byte wholeByte =  this.fileBytes.get(29);
		// Masking to the low nibble limits the count to 0–15 and hides the negative flag.
		wholeByte &= 0x0F;
		return wholeByte;
	}
	
	/**
	 * The Pay As You Go Ride Count
	 * @param	payAsYouGoRideCount
	 */
	public void setPayAsYouGoRideCount(final byte payAsYouGoRideCount)
	{
		byte wholeByte =  this.fileBytes.get(29);
		// The upper nibble, including the negative flag, is preserved; a count of 17 is stored as
		// 1.
		wholeByte = (byte)((wholeByte & 0xF0) | (payAsYouGoRideCount & 0x0F));		
		this.fileBytes.put(29, wholeByte);
	}
	
	/**
	 * To String Method
	 */
	public String toString()
	{
		String result = "";
		result += super.toString();
		result += String.format("\tStored Value - Remaining Val: %d\n", this.getRemainingValue() & 0xFFFF);
		result += String.format("\tStored Value - Pay As You Go Period End Day: %d\n", this.getPayAsYouGoPeriodEndDay());
		result += String.format("\tStored Value - Bonus Ride Count: %d\n", this.getBonusRideCount());
		result += String.format("\tStored Value - IsNegative: %s\n", this.getIsNegative());
		result += String.format("\tStored Value - Pay As You Go Ride Count: %d\n", this.getPayAsYouGoRideCount());
		return result;
	}
}
