package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.AccountPrintedIDFile;
import com.zentalio.accountbased.desfire.file.StandardFileBase;

import java.nio.ByteOrder;
import java.util.logging.Logger;

/**
 * The Printed ID file is a standard file
 * This file contains an agency ID and a printed ID code.
 */
public class PrintedIDFileV1 extends StandardFileBase implements AccountPrintedIDFile {

    private static final Logger log = Logger.getLogger(PrintedIDFileV1.class.getName());

    /**
     * The Printed ID.
     */
    private String printedId = null;

    /**
     * Initializes a new instance of the Printed ID Standard file.
     *
     * @param fileBytes the bytes to load into the standard file
     */
    public PrintedIDFileV1(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return 0x01;
    }

    @Override
    public int getFileSize() {
        return 32;
    }

    /**
     * Gets the printed id from the card.
     *
     * @return the printed ID of the card as a string, null terminated
     */
    @Override
    public String getPrintedId() {
        // The ID is decoded once and cached; later changes to the bytes are not seen by this
        // method.
        if (printedId == null) {
            String newPrintedId = "";

            // The printed ID is at most 16 characters long
            for (int i = 0; i < 16; i++) {
                // If a zero is read, go no further, we are done.
                if (fileBytes.array()[i + 1] == 0) {
                    // A zero byte ends the ID early; if none of the 16 bytes is zero, all 16 are
                    // used.
                    break;
                }
                // Characters start at byte 1 and each byte is cast straight to char, so bytes
                // above 127 become chars in the U+FF80 range because of sign extension.
                newPrintedId += (char) fileBytes.array()[i + 1];
            }

            printedId = newPrintedId;
        }

        return printedId;
    }

    /**
     * Gets the relevant agency id for this card (2 bytes, unsigned)
     *
     * @return the agency ID
     */
    @Override
    public int getAgencyId() {
        // Bytes 28-29 read as a big-endian short and masked to 0-65535, e.g. 0xFFFF gives 65535,
        // not -1.
        return fileBytes.getShort(28) & 0xFFFF;
    }

    //region CRC functions

    /**
     * Returns a short that denotes the message's CRC, which is used to
     * self-verify the integrity of the root file. Stored in little-endian
     * byte order.
     *
     * @return the checksum used to tell if the values were saved correctly
     */
    @Override
    public short getCRC() {
        // The CRC is little-endian while every other field is big-endian, so the order is switched
        // only for this read and switched back straight after.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        short crc = fileBytes.getShort(30);
        // Restore big-endian, since other getters on this buffer read multi-byte fields in that
        // order.
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    /**
     * Sets the checksum used to verify the integrity of this data. Stored in
     * little-endian byte order.
     *
     * @param crc the checksum used to tell if the values were saved correctly
     */
    @Override
    public void setCRC(short crc) {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    //endregion
}
