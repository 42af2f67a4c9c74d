package com.zentalio.smartcard.ultralightc.file;

/**
 * Any card file that can be serialised to its fixed on-card byte layout.
 */
public interface CardFile {
    /**
     * @return Returns the file stored as a defined format byte array.
     */
    byte[] toByteArray();
}
