package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.StoredRideProductFile;

/**
 * Stored Ride Product File V3.
 */
public class StoredRideProductFileV3 extends ProductFileBaseV3 implements StoredRideProductFile
{
	/**
	 * Default Constructor
	 */
	public StoredRideProductFileV3()
	{
		// A new file is tagged as stored ride in product byte 1. The byte array constructor
		// instead keeps whatever type the bytes contain.
		this.setProductType((short)Constants.ProductType.STORED_RIDE.getProductType());
	}
	
	/**
	 * Byte Array Constructor
	 * @param bytes		Byte array to create file from
	 */
	public StoredRideProductFileV3(final byte[] bytes)
	{
		super(bytes);
	}
	
	/**
	 * The Remaining Rides
	 * @return
	 */
	public short getRemainingRides()
	{
		// Remaining rides is a single unsigned byte, 0–255, at byte 24, which overlaps the range
		// load sequence field the base class maps to bytes 20–23 only at its end. Writers must not
		// use both layouts for the same file.
		return (short) (this.fileBytes.get(24) & 0xFF);
	}
	
	/**
	 * The Remaining Rides
	 * @param 	remainingRides
	 */
	public void setRemainingRides(final short remainingRides)
	{
		final byte remainingRidesByte = (byte) (remainingRides & 0xFF);
		this.fileBytes.put(24, remainingRidesByte);
	}
	
	/**
	 * IsNegative Value
	 * @return
	 */
	public boolean getIsNegative()
	{
		// The negative flag is bit 4 of byte 29, and the other bits of that byte are kept by the
		// setter.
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
	 * To String Method
	 */
	public String toString()
	{
		String result = "";
		result += super.toString();
		result += String.format("\tStored Ride - Remaining Rides: %d\n", this.getRemainingRides() & 0xFF);
		result += String.format("\tStored Ride - IsNegative: %s\n", this.getIsNegative());
		return result;
	}
}
