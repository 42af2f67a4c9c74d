package com.zentalio.smartcard.desfire.file;

/**
 * Product file that adds a remaining ride count and a negative flag.
 */
public interface StoredRideProductFile extends ProductFile {
	
	public short getRemainingRides();
	public void setRemainingRides(short remainingRides);
	
	public boolean getIsNegative();
	public void setIsNegative(boolean isNegative);
}
