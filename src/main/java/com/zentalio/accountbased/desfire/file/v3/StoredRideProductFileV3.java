/*
 * Stored-ride product record that adds a remaining-ride count at byte 24 and a negative flag at
 * bit 4 of byte 29 to the version-3 product layout. The no-argument constructor writes the
 * stored-ride type into byte 1, while the byte-array constructor keeps whatever type the bytes
 * already carry. toString appends these two fields after the common product listing.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.StoredRideProductFile;
import com.zentalio.smartcard.bean.Constants;

public class StoredRideProductFileV3 extends ProductFileBaseV3 implements StoredRideProductFile {

    public StoredRideProductFileV3() {
        super();
        setProductType((short)Constants.ProductType.STORED_RIDE.getProductType());
    }

    public StoredRideProductFileV3(byte[] productFileBytes) {
        super(productFileBytes);
    }

    @Override
    public short getRemainingRides() {
        return (short)(fileBytes.get(24) & 0xff);
    }

    @Override
    public void setRemainingRides(short remainingRides) {
        // Only 0..255 fit in the byte, so 300 is stored as 44.
        byte remainingRidesByte = (byte)(remainingRides & 0xff);
        fileBytes.put(24, remainingRidesByte);
    }

    @Override
    public boolean getIsNegative() {
        byte wholeByte = fileBytes.get(29);
        return (wholeByte & 0x10) == 0x10;
    }

    @Override
    public void setIsNegative(boolean isNegative) {
        // Read-modify-write leaves the other seven bits of byte 29 unchanged.
        byte wholeByte = fileBytes.get(29);
        if(isNegative) {
            wholeByte |= 0x10;
        } else {
            wholeByte &= 0xef;
        }
        fileBytes.put(29, wholeByte);
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += String.format("\tStored Ride - Remaining Rides: %d\n", getRemainingRides() & 0xff);
        result += String.format("\tStored Ride - IsNegative: %s\n", getIsNegative());
        return result;
    }
}
