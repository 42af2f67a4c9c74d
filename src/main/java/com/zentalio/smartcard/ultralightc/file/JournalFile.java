/*
 * Journal base; its transaction type is the file's first byte.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface JournalFile extends CardFile {
    short getTransactionType();
    void setTransactionType(short transactionType);
}
