/*
 * Reads a printed ID string from a 32-byte version 1 standard file, decoding it on first request
 * and caching it. Bytes 30 and 31 hold a little-endian CRC.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.file.PrintedIDFile;
import com.zentalio.smartcard.desfire.file.StandardFileBase;

import java.nio.ByteOrder;

public class PrintedIDFileV1 extends StandardFileBase implements PrintedIDFile
{
    /**
     * Cache for getPrintedId. Once set, it is returned even if the underlying bytes change later.
     */
    private String printedId = null;

    public PrintedIDFileV1(final byte[] fileBytes)
    {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion()
    {
        return 0x01;
    }

    @Override
    public int getFileSize()
    {
        return 0x20;
    }

    @Override
    public String getPrintedId()
    {
        if (printedId == null)
        {
            String newPrintedId;
            int index;
            int len;

            newPrintedId = "";
            index = 0;
            len = 16;

            // Zero-terminated, at most 16 characters, starting at byte 1
            while ((index < len) && (fileBytes.array()[index+1] != 0))
            {
                // Reads the backing array directly. Each byte is widened to char with sign
                // extension, so bytes up to 0x7F map to the same code point; bytes 'A', 'B', 0
                // give "AB".
                newPrintedId += (char)fileBytes.array()[index + 1];
                index++;
            }

            printedId = newPrintedId;

        }

        return printedId;
    }

    @Override
    public short getCRC()
    {
        short crc;
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        crc = fileBytes.getShort(30);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    @Override
    public void setCRC(final short crc)
    {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }
}
