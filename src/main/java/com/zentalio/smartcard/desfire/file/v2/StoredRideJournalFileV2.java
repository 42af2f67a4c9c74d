package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.file.StoredRideJournalFile;
import com.zentalio.smartcard.desfire.file.v1.JournalFileBaseV1;

/**
 * Version 2 of the stored ride journal file.
 * 
 */
public class StoredRideJournalFileV2 extends JournalFileBaseV1 implements StoredRideJournalFile
{

	/**
	 * Creates a new instance of this class.
	 */
	public StoredRideJournalFileV2()
	{
		super();
	}
		
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param bytes
	 *            The contents of this file.
	 */
	public StoredRideJournalFileV2(byte[] bytes)
	{
		super(bytes);
	}
	
	/**
	 * Returns the charge for this transaction.
	 * 
	 * @return The charge for this transaction.
	 */
	@Override
	public int getCharge()
	{
		// The charge and balance are unsigned 16-bit fields at offsets 12 and 14, read big-endian,
		// from 0 to 65535.
		return fileBytes.getShort(12) & 0xFFFF;
	}

	/**
	 * Sets the charge for this transaction.
	 * 
	 * @param charge
	 *            The charge for this transaction.
	 */
	@Override
	public void setCharge(int charge)
	{
		// A negative charge is stored as its 16-bit two's complement and reads back as a large
		// positive value, so -1 becomes 65535.
		final short chargeShort = (short) (charge & 0xFFFF);
		fileBytes.putShort(12, chargeShort);
	}

	/**
	 * Returns the balance of this product after this transaction.
	 * 
	 * @return The balance of this product after this transaction.
	 */
	@Override
	public int getBalance()
	{
		return fileBytes.getShort(14) & 0xFFFF;
	}

	/**
	 * Sets the balance of this product after this transaction.
	 * 
	 * @param balance
	 *            The balance of this product after this transaction.
	 */
	@Override
	public void setBalance(int balance)
	{
		final short balanceShort = (short) (balance & 0xFFFF);
		fileBytes.putShort(14, balanceShort);
	}
	
	/**
	 * Returns the first use flag of this product.
	 * 
	 * @return The first use flag of this product.
	 */
	@Override
	public boolean getFirstUseFlag()
	{
		// This file version has no first-use flag: bit 0x10 belongs to the fare set, the low five
		// bits of byte 16.
		return false;
	}

	/**
	 * Does nothing; the first use flag is not written by this file version.
	 * 
	 * @param firstUseFlag
	 *            Ignored.
	 */
	@Override
	public void setFirstUseFlag(boolean firstUseFlag)
	{
	}
	
	/**
	 * Returns the fare set of this product.
	 * 
	 * @return The fare set of this product.
	 */
	@Override
	public byte getFareSet()
	{
		byte wholeByte = fileBytes.get(16);
		return (byte) (wholeByte & 0x1F);
	}

	/**
	 * Sets the fare set of this product.
	 * 
	 * @param fareSet
	 *            The fare set of this product.
	 */
	@Override
	public void setFareSet(byte fareSet)
	{
		byte wholeByte = fileBytes.get(16);
		wholeByte = (byte) ((wholeByte & 0xE0) | (fareSet & 0x1F));
		fileBytes.put(16, wholeByte);
	}
	
	/**
	 * Returns the type of this product.
	 * 
	 * @return The type of this product.
	 */
	@Override
	public byte getType()
	{
		// The top three bits of byte 16. The mask after >>> discards sign-extended bits.
		return (byte) ((fileBytes.get(16) >>> 5) & 0x07);
	}

	/**
	 * Sets the type of this product.
	 * 
	 * @param type
	 *            The type of this product.
	 */
	@Override
	public void setType(byte type)
	{
		byte wholeByte = fileBytes.get(16);
		wholeByte = (byte) ((wholeByte & 0x1F) | ((type & 0x07) << 5));
		fileBytes.put(16, wholeByte);
	}
	
	/**
	 * Returns the designator of this product.
	 * 
	 * @return The designator of this product.
	 */
	@Override
	public byte getDesignator()
	{
		return (byte) (fileBytes.get(17) & 0xFF);
	}
	
	/**
	 * Sets the designator of this product.
	 * 
	 * @param designator
	 *            The designator of this product.
	 */
	@Override
	public void setDesignator(byte designator)
	{
		// The mask is redundant for a byte argument, and the value is stored unchanged.
		final byte designatorByte = (byte) (designator & 0xFF);
		fileBytes.put(17, designatorByte);
	}	
}
