package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.StoredValueProductFile;

/**
 * Layout version 0 implementation of the Stored Value Product file. The Stored Value Product file
 * stores the two byte remaining value. It is read-write.
 */
public class StoredValueProductFileV0 extends ProductFileBaseV0 implements StoredValueProductFile {

    public StoredValueProductFileV0() {
        super();
    }

    public StoredValueProductFileV0(byte[] data) {
        super(data);
    }

    /**
     * Remaining Value
     * @return int
     */
    public int getRemainingValue() {
        // The two bytes are unsigned, so stored values at or above 0x8000 stay positive.
        return fileBytes.getShort(2) & 0xFFFF;
    }

    public void setRemainingValue(int val) {
        // Only the low 16 bits are kept. For example, 70000 is stored and read back as 4464.
        fileBytes.putShort(2, (short)val);
    }
}
