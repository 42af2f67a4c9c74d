/*
 * Declares the printed ID file, holding a version, a printed ID string, a terminator byte and a
 * CRC.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface PrintedIDFile extends CardFile {
    /**
     * @return the file's version.
     */
    byte getVersion();
    void setVersion(byte version);

    String getPrintedID();
    void setPrintedID();

    byte getTerminator();
    void setTerminator(byte terminator);

    short getCRC();
    void setCRC(short CRC);
}
