/*
 * Base for the version-0 journal records, which keeps the transaction type in byte 0 of the shared
 * buffer and sizes the file as the journal page count times four bytes. Subclasses place their own
 * fields in the later bytes.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.FileBase;
import com.zentalio.smartcard.ultralightc.file.JournalFile;

/**
 * Byte   7  6  5  4  3  2  1  0     purpose
 * [0]    x  x  x  x  x  x  x  x   Xaction Type
 */
public class JournalFileBaseV0 extends FileBase implements JournalFile {

    public JournalFileBaseV0() {
        super();
    }

    public JournalFileBaseV0(byte[] data) {
        super(data);
    }

    // Transaction Type (Uint8)
    public short getTransactionType() {
        // The byte is sign-extended, so stored types 128 to 255 read back as -128 to -1.
        return (short) fileBytes.get(0);
    }

    public void setTransactionType(short transactionType) {
        fileBytes.put(0, (byte) transactionType);
    }

    @Override
    public int getFileSize() {
        return UltralightPageLength.JOURNAL.getPageLength() * 4;
    }
}
