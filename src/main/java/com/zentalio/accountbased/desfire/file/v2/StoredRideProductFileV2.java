package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.StoredRideProductFile;
import com.zentalio.smartcard.bean.Constants;

/**
 * A fixed length file that stores customer specific data associated with a product.
 */
public class StoredRideProductFileV2 extends ProductFileBaseV2 implements StoredRideProductFile {

    /**
     * Default Constructor.  Calls super()
     */
    public StoredRideProductFileV2() {
        super();
        // A new file is marked as a stored-ride product right away, while the byte-array
        // constructor keeps whatever type the card bytes hold.
        setProductType((short) Constants.ProductType.STORED_RIDE.getProductType());
    }

    /**
     * Constructor for creating based on existing Card File
     *
     * @param cardFileBytes Card file as byte array
     */
    public StoredRideProductFileV2(byte[] cardFileBytes) {
        super(cardFileBytes);
    }

    /**
     * Get remaining rides balance of purse1/stored ride
     *
     * @return unsigned byte as short
     */
    public short getRemainingRides() {
         // Unsigned Byte
        return (short)(fileBytes.get(24) & 0xff);
    }

    /**
     * Set remaining rides balance of purse1/stored ride
     *
     * @param remainingRides Unsigned byte in range 0-255
     */
    public void setRemainingRides(short remainingRides) {
        // Unsigned Byte
        byte remainingRidesByte = (byte)(remainingRides & 0xff);
        // Byte 24 is also the first byte of the base class's range load sequence number (bytes
        // 20-23 are the base field, so this starts just after it); the rides count holds only 0 to
        // 255.
        fileBytes.put(24, remainingRidesByte);
    }

    /**
     * Get recharge rides of purse1/stored ride [0-100].
     *
     * @return unsigned short. // Unsigned byte
     */
    public short getRechargeRides() {
        // The 0-100 range is not checked, so any stored byte from 0 to 255 is returned.
        return (short)(fileBytes.get(25) & 0xff);
    }

    /**
     * Set recharge rides of purse1/stored ride [0-100].
     *
     * @param rechargeRides Unsigned byte in range 0-255 // Unsigned byte
     */
    public void setRechargeRides(short rechargeRides) {
        byte rechargeRidesByte = (byte)(rechargeRides & 0xff);
        fileBytes.put(25, rechargeRidesByte);
    }

    /**
     * Get purse1/stored ride is negative
     *
     * @return a boolean
     */
    public boolean getIsNegative() {
        return (fileBytes.get(29) & 0x10) == 0x10;
    }

    /**
     * Set purse1/stored ride is negative
     *
     * @param isNegative A boolean representing IsNegative flag
     */
    public void setIsNegative(boolean isNegative) {
        // Byte 29 holds the negative flag in bit 4 and the threshold in bits 0-4, so both are
        // changed with read-modify-write.
        byte wholeByte = fileBytes.get(29);
        if (isNegative) {
            wholeByte |= 0x10;
        } else {
            wholeByte &= 0xef;
        }
        fileBytes.put(29,wholeByte);
    }


    /**
     * Gets the stored thresholds. will be values between 1-15
     * Bits 0-3      Threshold (Value 1-15)
     *
     * @return unsigned byte
     * Unsigned byte values 1-15
     */
    public byte getThreshold() {
        // Bits 0-3 (value 0-15)
        byte wholeByte = fileBytes.get(29);
        // The threshold of 1-15 is not enforced, so 0 can be read from a blank file.
        wholeByte &= 0x0f;
        return wholeByte;
    }

    /**
     * Sets a value into the stored thresholds for the stored rides. will be values between 1-15
     * Bits 0-3     Threshold (Value 1-15)
     *
     * @param threshold unsigned byte
     * Unsigned byte values 1-15.
     */
    public void setThreshold(byte threshold) {
        byte wholeByte = fileBytes.get(29);
        wholeByte &= 0xf0;
        // Only the low nibble is replaced, so the negative flag in bit 4 is kept; 17 is stored as
        // 1.
        wholeByte |= threshold & 0x0f;
        fileBytes.put(29, wholeByte);
    }


    @Override
    public String toString() {
        // The product fields from the base are printed first, then the stored-ride fields are
        // added after them.
        String result = super.toString();

        result += String.format("\tStored Ride - Remaining Rides: %d\n", (getRemainingRides() & 0xff));
        result += String.format("\tStored Ride - Recharge Rides: %d\n", (getRechargeRides() & 0xff));
        result += String.format("\tStored Ride - IsNegative: %s\n", getIsNegative());
        result += String.format("\tStored Ride - Threshold: %d\n", (getThreshold() & 0xff));

        return result;
    }
}
