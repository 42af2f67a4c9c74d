/*
 * Common product file fields; the builder computes the CRC16 over toByteArray() and then stores it
 * through setCRC.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface ProductFile extends CardFile {

    short getLoadSequenceNumber();
    void setLoadSequenceNumber(short loadSequenceNumber);

    short getSequenceNumber();
    void setSequenceNumber(short uniqueID);

    short getCRC();
    void setCRC(short CRC);
}
