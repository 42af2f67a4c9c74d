package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.enums.ProductNumber;

import java.nio.ByteOrder;

/**
 * This class is used to work with the product list file. It has a CRC for the file.
 * <p>
 * The following is an outline of the file structure:
 * 1  : Purses status            Low nibble
 * 2n : Priority and condition of product n
 * 2n+1 : Product type of product n (low nibble)
 * 22 : Transfer Status Byte     Bit 0 is the transfer status
 * 23 : Individual Load Sequence Single length
 * 24 : Range Sequence Load Sequence Double length (bytes 24 - 27)
 * 28 : Card registration field  Bit 0 is 1 for TRUE registered
 * 29 : Card BadList field       Bit 0 is 1 for TRUE bad listed
 * 30 : CRC A short that denotes the CRC for the entire EV1 file (little-endian)
 * 31 : CRC
 */
public class ProductListFileV1 extends BackedUpFileBase implements ProductListFile {

    /**
     * Initializes a new empty Product List file.
     */
    public ProductListFileV1() {
        super();
    }

    /**
     * Initializes a new Product List with existing data
     *
     * @param fileBytes the data to build the file from
     */
    public ProductListFileV1(byte[] fileBytes) {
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
     * Purses status uses only the low nibble of byte 1, range 0-15.
     */
    public byte getPursesStatus() {
        byte wholeByte = fileBytes.get(1);

        return (byte) (wholeByte & 0x0F);
    }

    public void setPursesStatus(byte pursesStatus) {
        byte wholeByte = fileBytes.get(1);

        // The high nibble of byte 1 is kept; pursesStatus is cut to 4 bits, so 20 is stored as 4.
        wholeByte = (byte) ((wholeByte & 0xF0) | (pursesStatus & 0x0F));

        fileBytes.put(1, wholeByte);
    }

    @Override
    public short getProductPriorityAndCondition(ProductNumber productNumber) {
        // Product n takes the pair of bytes 2n and 2n+1; product 3 uses bytes 6 and 7.
        int byteNumber = productNumber.getProductNumber() * 2;

        // Masked with 0xFF so the whole byte comes back as 0-255 in a short.
        return (short) (fileBytes.get(byteNumber) & 0xFF);
    }

    @Override
    public void setProductPriorityAndCondition(ProductNumber productNumber, short priorityAndCondition) {
        int byteNumber = productNumber.getProductNumber() * 2;

        // Only the low 8 bits are kept, so 300 is stored as 44.
        byte priorityAndConditionByte = (byte) (priorityAndCondition & 0xFF);

        fileBytes.put(byteNumber, priorityAndConditionByte);
    }

    @Override
    public byte getProductType(ProductNumber productNumber) {
        // The product type is in the second byte of the product's pair
        int byteNumber = (productNumber.getProductNumber() * 2) + 1;

        byte wholeByte = fileBytes.get(byteNumber);

        return (byte) (wholeByte & 0x0F);
    }

    @Override
    public void setProductType(ProductNumber productNumber, byte productType) {
        // The product type is in the second byte of the product's pair
        int byteNumber = (productNumber.getProductNumber() * 2) + 1;

        byte wholeByte = fileBytes.get(byteNumber);

        // The product type keeps only the low nibble of its byte; the high nibble is left as it
        // was.
        wholeByte = (byte) ((wholeByte & 0xF0) | (productType & 0x0F));

        fileBytes.put(byteNumber, wholeByte);
    }

    @Override
    public short getIndividualLoadSeqNo() {
        // Single-byte sequence number returned unsigned, 0-255.
        return (short) (fileBytes.get(23) & 0xFF);
    }

    @Override
    public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
        // Values above 255 wrap, e.g. 256 is stored as 0.
        byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xFF);
        fileBytes.put(23, individualLoadSeqNoByte);
    }

    @Override
    public long getRangeLoadSeqNo() {
        // The long mask turns the 4 big-endian bytes 24-27 into an unsigned value 0 to 4294967295.
        return fileBytes.getInt(24) & 0xFFFFFFFFl;
    }

    @Override
    public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
        // The int mask 0xFFFFFFFF is -1, so it keeps all bits, and the cast to int keeps only the
        // low 32 bits of the long.
        int rangeLoadSeqNoInt = (int) (rangeLoadSeqNo & 0xFFFFFFFF);
        fileBytes.putInt(24, rangeLoadSeqNoInt);
    }

    public boolean getTransferStatus() {
        return (fileBytes.get(22) & 1) == 1;
    }

    public void setTransferStatus(boolean transferStatus) {
        byte wholeByte = fileBytes.get(22);

        if (transferStatus) {
            wholeByte |= 1;
        } else {
            // Mask 254 clears only bit 0, leaving the other bits of byte 22 as they were.
            wholeByte &= 0xFE;
        }

        fileBytes.put(22, wholeByte);
    }

    @Override
    public boolean getIsCardRegistered() {
        return (fileBytes.get(28) & 1) == 1;
    }

    @Override
    public void setIsCardRegistered(boolean isCardRegistered) {
        byte wholeByte = fileBytes.get(28);

        if (isCardRegistered) {
            wholeByte |= 1;
        } else {
            // Clears only the registration bit, bit 0 of byte 28.
            wholeByte &= 0xFE;
        }

        fileBytes.put(28, wholeByte);
    }

    @Override
    public boolean getIsCardBadListed() {
        return (fileBytes.get(29) & 1) == 1;
    }

    @Override
    public void setIsCardBadListed(boolean isCardBadListed) {
        byte wholeByte = fileBytes.get(29);

        if (isCardBadListed) {
            wholeByte |= 1;
        } else {
            // Clears only the bad-list bit, bit 0 of byte 29.
            wholeByte &= 0xFE;
        }

        fileBytes.put(29, wholeByte);
    }

    //---------------------------------------------------
    //  CRC STUFF
    //---------------------------------------------------

    /**
     * Returns a short that denotes the message's CRC, which is used to
     * self-verify the integrity of the root file. Stored in little-endian
     * byte order.
     *
     * @return the checksum used to tell if the values were saved correctly
     */
    @Override
    public short getCRC() {
        // The CRC at bytes 30-31 is little-endian; the buffer goes back to big-endian so later
        // reads of other fields stay right.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        short crc = fileBytes.getShort(30);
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

    //---------------------------------------------------
    //  NOT STORED IN THIS FILE VERSION
    //---------------------------------------------------

    @Override
    public byte getAccessibilityFlags() {
        // This file version has no accessibility field; the value is always 0 and the setter does
        // nothing.
        return 0x00;
    }

    @Override
    public void setAccessibilityFlags(byte accessibilityFlags) {
    }

    @Override
    public byte getPreferredLanguage() {
        return 0x00;
    }

    @Override
    public void setPreferredLanguage(byte preferredLanguage) {
    }
}
