/*
 * Decodes a 32-byte version 1 product list file on the backed-up file base, reading and writing
 * packed fields in the inherited fileBytes buffer. Each product has a two-byte entry at offset
 * number × 2: a priority-and-condition byte, then a byte whose low nibble is the product type. The
 * other fields sit at fixed offsets. Purses status is the low nibble of byte 1, and bit 0 of bytes
 * 22, 28 and 29 holds a flag each. Byte 23 is a load sequence number, bytes 24 to 27 a 32-bit
 * range load sequence number, and bytes 30 and 31 a little-endian CRC. Setters for packed fields
 * read, merge and write back the byte, so neighbouring bits are kept.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.ProductListFile;

import java.nio.ByteOrder;

public class ProductListFileV1 extends BackedUpFileBase implements ProductListFile
{
    public ProductListFileV1()
    {
        super();
    }

    public ProductListFileV1(final byte[] fileBytes)
    {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion()
    {
        return 1;
    }

    @Override
    public int getFileSize()
    {
        return 0x20;
    }

    public byte getPursesStatus()
    {
        byte mask = 0x0F;
        // Only the low nibble is returned; the high nibble is ignored.
        return (byte)(this.fileBytes.get(1) & mask);
    }

    public void setPursesStatus(final byte pursesStatus)
    {
        byte wholeByte;

        wholeByte = fileBytes.get(1);

        // Values above 15 keep only their low four bits, and the byte's high nibble is unchanged.
        wholeByte = (byte)((wholeByte & 0xF0) | (pursesStatus & 0x0F));

        fileBytes.put(1, wholeByte);
    }

    @Override
    public short getProductPriorityAndCondition(final ProductNumber productNumber)
    {
        byte priorityAndConditionByte;

        // Product number 2, for example, reads byte 4. The value is widened unsigned, so 0xC8
        // reads as 200.
        priorityAndConditionByte = fileBytes.get(productNumber.getProductNumber() * 2);

        return (short)(priorityAndConditionByte & 0xFF);
    }

    @Override
    public void setProductPriorityAndCondition(final ProductNumber productNumber, final short priorityAndCondition)
    {
        byte priorityAndConditionByte;
        int index;

        index = productNumber.getProductNumber() * 2;
        priorityAndConditionByte = (byte)(priorityAndCondition & 0xFF);

        fileBytes.put(index, priorityAndConditionByte);
    }

    @Override
    public byte getProductType(final ProductNumber productNumber)
    {
        byte wholeByte;
        int index;

        // The type byte follows the priority byte: product number 2 uses byte 5, and only its low
        // nibble is the type.
        index = (productNumber.getProductNumber() * 2) + 1;

        wholeByte = fileBytes.get(index);

        return (byte)(wholeByte & 0x0F);
    }

    @Override
    public void setProductType(final ProductNumber productNumber, final byte productType)
    {
        byte wholeByte;
        int index;

        index = (productNumber.getProductNumber() * 2) + 1;

        wholeByte = fileBytes.get(index);

        wholeByte = (byte)((wholeByte & 0xF0) | (productType & 0x0F));

        fileBytes.put(index, wholeByte);

    }

    @Override
    public short getIndividualLoadSeqNo()
    {
        int index;
        byte individualLoadSeqNoByte;

        index = 23;

        individualLoadSeqNoByte = fileBytes.get(index);

        return (short)(individualLoadSeqNoByte & 0xFF);
    }

    @Override
    public void setIndividualLoadSeqNo(final short individualLoadSeqNo)
    {
        int index;
        byte individualLoadSeqNoByte;

        index = 23;

        // Only the low eight bits are stored, so 300 is written as 44 and reads back as 44.
        individualLoadSeqNoByte = (byte)(individualLoadSeqNo & 0xFF);

        fileBytes.put(index, individualLoadSeqNoByte);
    }

    @Override
    public long getRangeLoadSeqNo()
    {
        int index;
        int rangeLoadSeqNoInt;

        index = 24;

        // Read in the buffer's current order, which the CRC accessors leave big-endian, then
        // widened unsigned.
        rangeLoadSeqNoInt = fileBytes.getInt(index);

        return ((long)rangeLoadSeqNoInt) & 0xFFFFFFFFL;
    }

    @Override
    public void setRangeLoadSeqNo(final long rangeLoadSeqNo)
    {
        int index;
        int rangeLoadSeqNoInt;

        index = 24;

        rangeLoadSeqNoInt = (int)(rangeLoadSeqNo & 0xFFFFFFFFL);

        fileBytes.putInt(index, rangeLoadSeqNoInt);
    }

    public boolean getTransferStatus()
    {
        int index;
        byte bitMask;

        index = 22;
        bitMask = 0x01;

        return (fileBytes.get(index) & bitMask) == bitMask;
    }

    public void setTransferStatus(final boolean transferStatus)
    {
        int index;
        byte wholeByte;
        byte bitMask;

        index = 22;
        bitMask = 0x01;

        wholeByte = fileBytes.get(index);

        // Clearing uses the inverted mask 0xFE, so the other seven bits of byte 22 are kept.
        if (transferStatus)
            wholeByte |= bitMask;
        else
            wholeByte &= (byte)~bitMask;

        fileBytes.put(index, wholeByte);
    }

    @Override
    public boolean getIsCardRegistered()
    {
        int index;
        byte bitMask;

        index = 28;
        bitMask = 0x01;

        return (fileBytes.get(index) & bitMask) == bitMask;
    }

    @Override
    public void setIsCardRegistered(final boolean isCardRegistered)
    {
        int index;
        byte wholeByte;
        byte bitMask;

        index = 28;
        bitMask = 0x01;

        wholeByte = fileBytes.get(index);

        if (isCardRegistered)
            wholeByte |= bitMask;
        else
            wholeByte &= (byte)~bitMask;

        fileBytes.put(index, wholeByte);
    }

    @Override
    public boolean getIsCardBadListed()
    {
        int index;
        byte bitMask;

        index = 29;
        bitMask = 0x01;

        return (fileBytes.get(index) & bitMask) == bitMask;
    }

    @Override
    public void setIsCardBadListed(final boolean isCardBadListed)
    {
        int index;
        byte wholeByte;
        byte bitMask;

        index = 29;
        bitMask = 0x01;

        wholeByte = fileBytes.get(index);

        if (isCardBadListed)
            wholeByte |= bitMask;
        else
            wholeByte &= (byte)~bitMask;

        fileBytes.put(index, wholeByte);
    }

    @Override
    public short getCRC()
    {
        short crc;
        // Switches to little-endian only for the CRC and then sets the buffer back to big-endian.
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

    /**
     * Not stored in this file: the getters return 0 and the setters below ignore their argument.
     */
    @Override
    public byte getAccessibilityFlags() { return 0; }

    @Override
    public void setAccessibilityFlags(final byte accessibilityFlags) {}

    @Override
    public byte getPreferredLanguage() { return 0; }

    @Override
    public void setPreferredLanguage(final byte preferredLanguage) {}
}
