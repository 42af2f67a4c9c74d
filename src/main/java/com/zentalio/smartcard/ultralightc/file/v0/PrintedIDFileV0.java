/*
 * Wraps a raw printed-ID buffer and reads and writes its fields in place in the buffer held by the
 * base class. Bytes 1 to 12 hold the ID characters, bytes 13 and 14 a CRC, and byte 15 a version.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.FileBase;
import com.zentalio.smartcard.ultralightc.file.PrintedIDFile;

public class PrintedIDFileV0 extends FileBase implements PrintedIDFile {

    public PrintedIDFileV0(byte[] bytes) { super(bytes); }

    @Override
    public byte getVersion() {
        return fileBytes.get(15);
    }

    @Override
    public void setVersion(byte version) {
        fileBytes.put(15,version);
    }


    @Override
    public String getPrintedID() {
        StringBuilder builder = new StringBuilder();

        // Zero bytes are skipped rather than ending the string, so padding anywhere in bytes 1 to
        // 12 drops out, and each remaining byte is cast straight to a char.
        for (int i = 1; i < 13; i++) {
            byte readByte = fileBytes.get(i);
            if (readByte != 0x00) {
                char character = (char)readByte;
                builder.append(character);
            }
        }
        return builder.toString();
    }

    @Override
    public void setPrintedID() {
    }

    @Override
    public byte getTerminator() {
        return 0x00;
    }

    @Override
    public void setTerminator(byte terminator) {
    }

    @Override
    public short getCRC() {
        return fileBytes.getShort(13);
    }

    @Override
    public void setCRC(short CRC) {
        fileBytes.putShort(13, CRC);
    }

    @Override
    public byte[] toByteArray() {
        return fileBytes.array();
    }

    /**
     * Printed-ID page count times four bytes per page.
     */
    @Override
    public int getFileSize() { return UltralightPageLength.PRINTED_ID.getPageLength() * 4; }
}
