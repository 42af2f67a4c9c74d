/*
 * Adds an unsigned one-byte remaining ride count at offset 2 to the inherited product file layout.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.StoredRideProductFile;

public class StoredRideProductFileV0 extends ProductFileBaseV0 implements StoredRideProductFile {

    public StoredRideProductFileV0() {
        super();
    }

    public StoredRideProductFileV0(byte[] data) {
        super(data);
    }

    /*
     * RemainingRides
     */
    public short getRemainingRides() {
        return (short)(fileBytes.get(2) & 0xFF);
    }

    /**
     * Only the low byte is stored, so 300 is written as 44.
     */
    public void setRemainingRides(short val) {
        fileBytes.put(2, (byte)val);
    }
}
