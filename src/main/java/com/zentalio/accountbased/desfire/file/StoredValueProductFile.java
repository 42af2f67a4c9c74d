/*
 * Stored value product record, adding an int remaining value and a negative flag to ProductFile.
 */
package com.zentalio.accountbased.desfire.file;

public interface StoredValueProductFile extends ProductFile {

    public int getRemainingValue();
    public void setRemainingValue(int remainingValue);

    public boolean getIsNegative();
    public void setIsNegative(boolean isNegative);
}
