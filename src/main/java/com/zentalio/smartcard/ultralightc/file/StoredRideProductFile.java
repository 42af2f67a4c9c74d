/*
 * Adds a settable remaining-ride count to the shared product-file fields.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface StoredRideProductFile extends ProductFile {

    // Remaining rides (Uint16)
    short getRemainingRides();
    void setRemainingRides(short remainingRides);

}
