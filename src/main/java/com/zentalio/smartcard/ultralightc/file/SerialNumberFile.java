/*
 * Read-only view of a card file exposing a serial-number string and a one-byte manufacturer ID.
 */
package com.zentalio.smartcard.ultralightc.file;

import java.io.UnsupportedEncodingException;

public interface SerialNumberFile extends CardFile {

    // 12 ASCII digits/2 digits for manufacturerID
    String getSerialNumber() throws UnsupportedEncodingException;

    byte getManufacturerID();

}
