package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.FileBase;
import com.zentalio.smartcard.ultralightc.file.ProductFile;

import java.nio.ByteOrder;

/**
 * Byte   7  6  5  4  3  2  1  0     purpose
 * [0]    x  x  x  x  x  x  x  x   loadSequenceNumber
 * [5]    x  x  x  x  x  x  x  x   SequenceNumber
 * [6-7]  x  x  x  x  x  x  x  x   CRC
 */
public class ProductFileBaseV0 extends FileBase implements ProductFile {

    public ProductFileBaseV0() {
        super();
    }

    public ProductFileBaseV0(byte[] bytes) {
        super(bytes);
    }

    @Override
    public short getLoadSequenceNumber() {
        // The mask returns the load sequence number unsigned, 0 to 255.
        return (short) (fileBytes.get(0) & 0xFF);
    }

    @Override
    public void setLoadSequenceNumber(short loadSequenceNumber) {
        fileBytes.put(0, (byte) loadSequenceNumber);
    }


    /**
     * Sequence Number: 2-bit value in the 2 least-significant bits of byte 5 (0 through 3, higher values not allowed)
     *
     * @return sequence number
     */
    @Override
    public short getSequenceNumber() {
        return (short) (fileBytes.get(5) & 3);
    }

    @Override
    public void setSequenceNumber(short sequenceNumber) {
        // Write update to shadow byte
        byte oldData = (byte) (fileBytes.get(5) & 0xFC);
        byte newData = (byte)(sequenceNumber & 3);

        // Only last 2 bits in shadow
        fileBytes.put(5, (byte) (oldData | newData));
    }

    /**
     * CRC: 16-bit unsigned integer in bytes 6 and 7
     *
     * @return crc value
     */
    @Override
    public short getCRC() {
        // The CRC is little-endian on card, while every other field is big-endian. The order is
        // switched back so later reads are not affected.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // For bytes 0x34 0x12 at offsets 6-7 this returns 0x1234.
        short crc = fileBytes.getShort(6);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    @Override
    public void setCRC(short CRC) {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(6, CRC);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public int getFileSize() {
        return UltralightPageLength.PRODUCT_A.getPageLength() * 4;
    }
}
