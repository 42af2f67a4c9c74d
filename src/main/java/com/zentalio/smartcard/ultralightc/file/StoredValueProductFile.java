/*
 * Adds a settable remaining-value amount to the shared product-file fields.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface StoredValueProductFile extends ProductFile {

    // Remaining value (Uint32)
    int getRemainingValue();
    void setRemainingValue(int remainingValue);

}
