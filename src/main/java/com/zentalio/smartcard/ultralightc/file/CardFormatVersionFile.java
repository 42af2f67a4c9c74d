/*
 * Declares the card format version file, which the builder loads from raw bytes, returning null
 * when the bytes are null.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface CardFormatVersionFile extends CardFile {
    byte getUltralightCIndicator();
    void setUltralightCIndicator(byte ultralightCIndicator);

    byte getVersion();
    void setVersion(byte version);

    byte getDataStartPage();
    void setDataStartPage(byte dataStartPage);

    void setAgencyID(short agencyID);
    short getAgencyID();

}
