/*
 * Stored ride product record, adding a short remaining ride count and a negative flag to
 * ProductFile.
 */
package com.zentalio.accountbased.desfire.file;

public interface StoredRideProductFile extends ProductFile {

    public short getRemainingRides();
    public void setRemainingRides(short remainingRides);

    public boolean getIsNegative();
    public void setIsNegative(boolean isNegative);
}
