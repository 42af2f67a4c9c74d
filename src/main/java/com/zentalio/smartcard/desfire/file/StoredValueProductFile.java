package com.zentalio.smartcard.desfire.file;

/**
 * Product file that adds a remaining value as an int and a negative flag.
 */
public interface StoredValueProductFile extends ProductFile {
	
	public int getRemainingValue();
	public void setRemainingValue(int remainingValue);
	
	public boolean getIsNegative();
	public void setIsNegative(boolean isNegative);
}
