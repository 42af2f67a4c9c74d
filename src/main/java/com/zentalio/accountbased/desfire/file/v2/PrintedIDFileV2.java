/*
 * Interprets a 32-byte version-2 printed ID record held in fileBytes from StandardFileBase. The
 * printed ID is text in bytes 1–16, ended early by a zero byte; the agency ID is an unsigned
 * 16-bit value at bytes 28–29; a little-endian CRC sits at bytes 30–31. Only the agency ID and CRC
 * can be written. The CRC accessors switch the buffer to little-endian and then back to big-endian
 * around their access.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.AccountPrintedIDFile;
import com.zentalio.accountbased.desfire.file.StandardFileBase;

import java.nio.ByteOrder;
import java.util.logging.Logger;

public class PrintedIDFileV2 extends StandardFileBase implements AccountPrintedIDFile {
    /**
     * Holds the decoded printed ID after the first getPrintedId call; later calls return it
     * without reading the bytes again.
     */
    private String printedId = null;
    
    private static final Logger log = Logger.getLogger(PrintedIDFileV2.class.getName());

    public PrintedIDFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return (byte) 0x02;
    }

    @Override
    public int getFileSize() {
        return 32;
    }

    @Override
    public String getPrintedId() {
        if (printedId == null) {
            String newPrintedId = "";

            for (int i = 0; i < 16; i++) {
                // Offset by one so byte 0 is skipped; the scan stops at the first zero byte or
                // after 16 bytes, so a field with no zero yields all 16 characters.
                if (fileBytes.array()[i + 1] == 0) {
                    break;
                }
                // Each byte is cast straight to one char, with no character set decoding.
                newPrintedId += (char) fileBytes.array()[i + 1];
            }
            printedId = newPrintedId;
        }

        return printedId;
    }

    @Override
    public int getAgencyId() {
        // Widened to 0 to 65535; setAgencyId keeps only the low 16 bits.
        return fileBytes.getShort(28) & 0xFFFF;
    }

    public void setAgencyId(int agencyId) {
        short agencyIdShort = (short) (agencyId & 0xFFFF);
        fileBytes.putShort(28, agencyIdShort);
    }

    @Override
    public short getCRC() {
        // The CRC is stored low byte first; the order is put back to big-endian afterwards for the
        // agency ID accessors.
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
