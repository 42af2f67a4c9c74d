/*
 * Exposes a printed card identifier, an agency ID and a CRC stored in a 32-byte record in the
 * inherited fileBytes buffer. An instance can only be built from card bytes. The identifier is
 * decoded once and cached in printedId.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.file.PrintedIDFile;
import com.zentalio.smartcard.desfire.file.StandardFileBase;

import java.nio.ByteOrder;

public class PrintedIDFileV2 extends StandardFileBase implements PrintedIDFile {

    /**
     * This stays null until getPrintedId first runs, and later changes to bytes 1-16 are not
     * reflected in it.
     */
    private String printedId = null;
    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public PrintedIDFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return 2;
    }

    @Override
    public int getFileSize() {
        return 32;
    }

    @Override
    public String getPrintedId() {
        if (this.printedId == null) {
            String printed_id = "";
            // Reads at most 16 bytes starting at offset 1, one character per byte, and stops at
            // the first zero, so bytes 'A', 'B', 0 give "AB".
            for (int i = 0; i < 16; i++) {
                // print on card strings are terminated with zero bytes
                if (fileBytes.array()[i + 1] == 0) break;
                printed_id += (char) fileBytes.array()[i + 1];
            }
            this.printedId = printed_id;
        }
        return this.printedId;
    }

    public int getAgencyId() {
        return fileBytes.getShort(28) & 0x0ffff;
    }

    public void setAgencyId(int agencyId) {
        short agencyIdShort = (short) (agencyId & 0xffff);
        fileBytes.putShort(28, agencyIdShort);
    }

    @Override
    public short getCRC() {
        // Bytes 30-31 are little-endian, and the order is set back to big-endian for the other
        // accessors.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        short crc = fileBytes.getShort(30);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    @Override
    public void setCRC(short crc) {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }
}
