package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.StoredRideProductFile;

/**
 * A stored ride product. It adds remaining rides (byte 24), recharge rides (byte 25) and a byte 29
 * holding a negative flag (0x10) and a 4-bit threshold.
 */
public class StoredRideProductFileV2 extends ProductFileBaseV2 implements StoredRideProductFile
{

	/**
	 * Creates a new instance of this class.
	 */
	public StoredRideProductFileV2()
	{
		super();
		
		// Only the no-argument constructor stamps the type. A file built from bytes keeps whatever
		// type byte 1 already holds.
		setProductType((short) Constants.ProductType.STORED_RIDE.getProductType());	
	}
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param fileBytes
	 *            The contents of this file.
	 */
	public StoredRideProductFileV2(byte[] fileBytes)
	{
		super(fileBytes);
	}
	
	/**
	 * Returns the number of rides remaining in this stored ride product file.
	 * 
	 * @return The number of rides remaining in this stored ride product file.
	 */
	@Override
	public short getRemainingRides()
	{
		// This is unsigned, from 0 to 255. Larger values passed to the setter wrap modulo 256.
		return (short) (fileBytes.get(24) & 0xFF);
	}

	/**
	 * Sets the number of rides remaining in this stored ride product file.
	 * 
	 * @param remainingRides
	 *            The number of rides remaining in this stored ride product
	 *            file.
	 */
	@Override
	public void setRemainingRides(short remainingRides)
	{
		final byte remainingRidesByte = (byte) (remainingRides & 0xFF);
		fileBytes.put(24, remainingRidesByte);
	}
	
	/**
	 * Returns the number of recharge rides in this stored ride product file.
	 * 
	 * @return The number of recharge rides in this stored ride product file.
	 */
	public short getRechargeRides()
	{
		return (short) (fileBytes.get(25) & 0xFF);
	}

	/**
	 * Sets the number of recharge rides in this stored ride product file.
	 * 
	 * @param rechargeRides
	 *            The number of recharge rides in this stored ride product
	 *            file.
	 */
	public void setRechargeRides(short rechargeRides)
	{
		final byte rechargeRidesByte = (byte) (rechargeRides & 0xFF);
		fileBytes.put(25, rechargeRidesByte);
	}	
	
	@Override
	public boolean getIsNegative()
	{
		return (fileBytes.get(29) & 0x10) == 16;
	}

	@Override
	public void setIsNegative(boolean isNegative)
	{
		byte wholeByte = fileBytes.get(29);
		if(isNegative)
		{
			wholeByte |= 0x10;
		}
		else
		{
			// 0xEF clears only the negative flag, leaving the threshold nibble and bits 0xE0
			// unchanged.
			wholeByte &= 0xEF;
		}
		fileBytes.put(29, wholeByte);
	}
	
	public byte getThreshold()
	{
		byte wholeByte = fileBytes.get(29);
		// The threshold is the low nibble of byte 29, from 0 to 15.
		wholeByte &= 0x0F;
		return wholeByte;
	}

	public void setThreshold(byte threshold)
	{
		byte wholeByte = fileBytes.get(29);
		wholeByte = (byte) ((wholeByte & 0xF0) | (threshold & 0x0F));
		fileBytes.put(29, wholeByte);
	}
	
	
	@Override
	public String toString()
	{
		String result = super.toString();
		result += String.format("\tStored Ride - Remaining Rides: %d\n", getRemainingRides() & 0xFF);
		result += String.format("\tStored Ride - Recharge Rides: %d\n", getRechargeRides() & 0xFF);
		result += String.format("\tStored Ride - IsNegative: %s\n", getIsNegative());
		result += String.format("\tStored Ride - Threshold: %d\n", getThreshold() & 0xFF);
		
		return result;		
	}	
}
