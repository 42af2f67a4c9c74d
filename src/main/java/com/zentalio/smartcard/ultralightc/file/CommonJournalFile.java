/*
 * Declares the generic journal used for card type zero or unmatched types.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface CommonJournalFile extends JournalFile {
    int getTimestamp();
    void setTimestamp(int timestamp);
}
