package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.FileBase;
import com.zentalio.smartcard.ultralightc.file.SerialNumberFile;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * Layout version 0 implementation of the Serial Number file. The Serial Number file
 * stores the manufacture ID byte and the six byte card serial number. It is read-only.
 */
public class SerialNumberFileV0 extends FileBase implements SerialNumberFile {

    public SerialNumberFileV0(byte[] data) {
        super(data);
    }

    /**
     * Manufacture ID
     * @return byte
     */
    public byte getManufacturerID() {
        return fileBytes.get(0);
    }

    /**
     * Card Serial Number
     * @return String
     */
    public String getSerialNumber() throws UnsupportedEncodingException {
        // Seven serial bytes are taken from bytes 0-2 and 4-7, and byte 3 is skipped.
        ByteBuffer serial = ByteBuffer.allocate(7);
        serial.put(0, fileBytes.get(0));
        serial.put(1, fileBytes.get(1));
        serial.put(2, fileBytes.get(2));
        serial.put(3,fileBytes.get(4));
        serial.put(4, fileBytes.get(5));
        serial.put(5, fileBytes.get(6));
        serial.put(6, fileBytes.get(7));
        // Each serial byte becomes two upper-case hex digits.
        String serialHex = Hex.encodeHexString(serial.array(), false);

        return serialHex;
    }

    public int getFileSize() {
        // Pages are four bytes each, so the size is the page count times four.
        return UltralightPageLength.SERIAL_NUMBER.getPageLength() * 4;
    }
}
