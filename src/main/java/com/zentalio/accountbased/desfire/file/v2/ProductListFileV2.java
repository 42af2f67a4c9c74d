package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.enums.ProductNumber;

import java.nio.ByteOrder;

/**
*
* A fixed length file that stores the product list for the card where the products are owned by an Account (DTA).
* This is the product list for the NEW Version.
 */
@SuppressWarnings("DuplicatedCode")
public class ProductListFileV2 extends BackedUpFileBase implements ProductListFile {

    /**
     * Default constructor for new file
     */
    public ProductListFileV2() {
        // A new list file is filled in only through the setters; this constructor sets no field
        // itself.
        super();
    }

    /**
     * Constructor for creating based on existing Card File
     *
     * @param cardFileBytes Card file as byte array
     */
    public ProductListFileV2(byte[] cardFileBytes) {
        super(cardFileBytes);
    }

    public byte getFileVersion() {
        return 0x02;
    }

    /**
     * {@inheritDoc}
     *
     * @see ProductListFile#getFileSize()
     */
    public int getFileSize() {
        // The layout relies on 32 bytes: product entries start at byte 2, later fields run from 22
        // to 29, and the CRC is in bytes 30-31.
        return 32;
    }

    /**
     * Get the purses statuses.
     *
     * @return An unsigned byte containing the purses statuses
     */
    public byte getPursesStatus() {
        // Unsigned Byte
        byte wholeByte = fileBytes.get(1);
        // Only the low nibble of byte 1 holds purse status; the upper 4 bits are not returned.
        return (byte) (wholeByte & 0x0f);
    }

    /**
     * Set the purses status.
     *
     * @param pursesStatus Byte containing the purses statuses
     */
    public void setPursesStatus(byte pursesStatus) {
        byte wholeByte = fileBytes.get(1);
        // The upper nibble of byte 1 is kept, so only the status bits change.
        wholeByte &= 0xf0;
        wholeByte |= pursesStatus & 0x0f;
        fileBytes.put(1, wholeByte);
    }

    /**
     * Get the product priority and condition of the selected product [1-7].
     *
     * @param productNumber Product number
     * @return An unsigned short containing the product priority and condition
     */
    public short getProductPriorityAndCondition(ProductNumber productNumber) {
        // Each product uses two bytes starting at productNumber*2, priority first; product 1 is at
        // bytes 2-3 and product 7 at bytes 14-15.
        int byteNumber = productNumber.getProductNumber() * 2;

        // Unsigned Byte
        return (short) (fileBytes.get(byteNumber) & 0xff);
    }

    /**
     * Set the product priority and condition of the selected product  [1-7].
     *
     * @param productNumber           Product number
     * @param priorityAndConditionPid Short containing the priority and condition of the Product in the Product List.
     */
    public void setProductPriorityAndCondition(ProductNumber productNumber, short priorityAndConditionPid) {
        // For product 7 this writes byte 14, and the type for that product goes in byte 15.
        int byteNumber = productNumber.getProductNumber() * 2;

        // Unsigned Byte
        byte priorityAndConditionByte = (byte) (priorityAndConditionPid & 0xff);
        fileBytes.put(byteNumber, priorityAndConditionByte);
    }

    /**
     * Get the product type of the selected product  [1-7]
     *
     * @param productNumber Product number
     * @return The low 4 bits of the product's type byte
     */
    public byte getProductType(ProductNumber productNumber) {
        // The type sits in the byte right after the priority, so product 3 uses byte 7.
        int byteNumber = (productNumber.getProductNumber() * 2) + 1;

        byte wholeByte = fileBytes.get(byteNumber);
        return (byte) (wholeByte & 0xf);
    }

    /**
     * Set the product type of selected product  [1-7]
     *
     * @param productNumber Product number
     * @param productType Product type, stored in the low 4 bits
     */
    public void setProductType(ProductNumber productNumber, byte productType) {
        int byteNumber = (productNumber.getProductNumber() * 2) + 1;

        byte wholeByte = fileBytes.get(byteNumber);
        // The upper 4 bits of the type byte are kept, and only the low nibble is replaced.
        wholeByte &= 0xf0;
        wholeByte |= productType & 0x0f;
        fileBytes.put(byteNumber, wholeByte);
    }


    /**
     * Gets the loyalty program counter
     * Loyalty Program Counter
     * @return unsigned byte
     * - Highest Bit flag boolean
     * - Remaining will be an unsigned Int value.
     */
    public byte getLoyaltyProgramCounter() {
        // Unsigned Byte
        return fileBytes.get(22);
    }

    /**
     * Sets the loyalty program counter
     * Loyalty Program Counter
     * @param loyaltyProgramCounter unsigned byte
     * - Bit 7 flag boolean
     * - Bits 0-6 will be unsigned Int value.
     */
    public void setLoyaltyProgramCounter(byte loyaltyProgramCounter) {
        // The whole byte is written as given, so the flag in bit 7 and the count in bits 0-6 must
        // be packed by the caller.
        fileBytes.put(22, loyaltyProgramCounter);
    }

    /**
     * Get the Individual Load Sequence Number. This is incremented everytime a product is added
     * to the product list for an individual product, e.g. card issuance and touch to load.
     *
     * @return An unsigned byte containing the Individual Load Sequence Number
     */
    public short getIndividualLoadSeqNo() {
        // Unsigned Byte
        return (short) (fileBytes.get(23) & 0xff);
    }

    /**
     * Set the Individual Load Sequence Number. This is incremented everytime a product is added
     * to the product list for an individual product, e.g. card issuance and touch to load.
     *
     * @param individualLoadSeqNo Unsigned byte containing the Individual Load Sequence Number
     */
    public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
        // Unsigned Byte
        byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xff);
        fileBytes.put(23, individualLoadSeqNoByte);
    }

    /**
     * Get the Range Load Sequence Number. This is incremented everytime a range of products is
     * added to the product list, e.g. individual products or card read.
     *
     * @return An unsigned integer containing the Range Load Sequence Number
     */
    public long getRangeLoadSeqNo() {
        // Unsigned Integer
        return fileBytes.getInt(24) & 0xffffffffL;
    }

    /**
     * Set the Range Load Sequence Number. This is incremented everytime a range of products is
     * added to the product list, e.g. individual products or card read.
     *
     * @param rangeLoadSeqNo Unsigned Integer containing the Range Load Sequence Number
     */
    public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
        // Unsigned Integer
        int rangeLoadSeqNoInt = (int) (rangeLoadSeqNo & 0xffffffffL);
        // Bytes 24-27 hold an unsigned 32-bit sequence number; larger values wrap modulo 2^32.
        fileBytes.putInt(24, rangeLoadSeqNoInt);
    }


    /**
     * Get the transfer status.
     * @return A boolean representing the transfer status.
     */
    public boolean getTransferStatus() {
        // Bit 7 - Transfer status
        return (fileBytes.get(28) & 0x80) == 0x80;
    }

    /**
     * Set the transfer status.
     * @param transferStatus A boolean representing the status of the Transfer Status.
     */
    public void setTransferStatus(boolean transferStatus) {
        // Byte 28 packs four flags in bits 4-7, so each setter reads and rewrites the whole byte.
        byte wholeByte = fileBytes.get(28);
        if (transferStatus) {
            wholeByte |= 0x80;
        } else {
            wholeByte &= 0x7f;
        }
        fileBytes.put(28,wholeByte);
    }

    /**
     * Get the registered status.
     *
     * @return A boolean representing the card registered status.
     */
    public boolean getIsCardRegistered() {
        // Bit 6 - Registered
        return (fileBytes.get(28) & 0x40) == 0x40;
    }

    /**
     * Set the Registered status.
     *
     * @param isRegistered A boolean representing the status of the Registered.
     */
    public void setIsCardRegistered(boolean isRegistered) {
        byte wholeByte = fileBytes.get(28);
        if (isRegistered) {
            wholeByte |= 0x40;
        } else {
            // 0xbf clears bit 6 alone, so the other flags stay as they are.
            wholeByte &= 0xbf;
        }
        fileBytes.put(28,wholeByte);
    }

    /**
     * Get the badlisted status.
     *
     * @return A boolean representing the card badlisted status.
     */
    public boolean getIsCardBadListed() {
        // Bit 5 - IsBadListed
        return (fileBytes.get(28) & 0x20) == 0x20;
    }

    /**
     * Set the IsBadListed (is blocked/blacklisted) status.
     *
     * @param isBadlisted A boolean representing the badlisted status.
     */
    public void setIsCardBadListed(boolean isBadlisted) {
        byte wholeByte = fileBytes.get(28);
        if (isBadlisted) {
            wholeByte |= 0x20;
        } else {
            // 0xdf clears bit 5 alone.
            wholeByte &= 0xdf;
        }
        fileBytes.put(28,wholeByte);
    }


    /**
     * Get the NegativeAllowed status.
     *
     * @return A boolean true/false
     */
     public boolean getNegativeAllowed() {
         // Bit 4 - NegativeAllowed
         return (fileBytes.get(28) & 0x10) == 0x10;
    }

    /**
     * Set the NegativeAllowed status.
     *
     * @param negativeAllowed A boolean representing the status of the card & if Negative value is allowed for that type.
     */
    public void setNegativeAllowed(boolean negativeAllowed) {
         byte wholeByte = fileBytes.get(28);
         if (negativeAllowed) {
             wholeByte |= 0x10;
         } else {
             // 0xef clears bit 4 alone.
             wholeByte &= 0xef;
         }
         fileBytes.put(28,wholeByte);
    }


    /**
     * Get the Accessibility Flags indicating the mobility assistance.
     *
     * @return An unsigned byte containing the accessibility flags.
     */
    public byte getAccessibilityFlags() {
        // Bits 5-7
        return (byte) ((fileBytes.get(29) >>> 5) & 0x7);
    }

    /**
     * Set the Accessibility Flags.
     *
     * @param accessibilityFlags Unsigned byte containing the accessibility flags.
     */
    public void setAccessibilityFlags(byte accessibilityFlags) {
        // Byte 29 is shared: accessibility takes bits 5-7 and preferred language takes bits 0-4.
        byte wholeByte = fileBytes.get(29);
        wholeByte &= 0x1f;
        // Only 3 bits are kept: for example 5 becomes 0xA0, and 9 is stored as 1.
        wholeByte |= (accessibilityFlags & 0x7) << 5;
        fileBytes.put(29, wholeByte);
    }


    /**
     * Get the Preferred Language for information display.
     * - "1" to 30
     *
     * @return Unsigned Byte in range 1-30
     */
    public byte getPreferredLanguage() {
        // Bits 0-4
        return (byte) (fileBytes.get(29) & 0x1f);
    }

    /**
     * Set the Preferred Language for information display.
     * - "1" to 30
     *
     * @param preferredLanguage Unsigned Byte in range 1-30
     */
    public void setPreferredLanguage(byte preferredLanguage) {
        byte wholeByte = fileBytes.get(29);
        // The language has no range check here; values above 31 keep only their low 5 bits, so 33
        // is stored as 1.
        wholeByte &= 0xe0;
        wholeByte |= preferredLanguage & 0x1f;
        fileBytes.put(29, wholeByte);
    }


    /**
     * {@inheritDoc}
     */
    public short getCRC() {
        // Unsigned Short
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // CRC is last 2 bytes
        short crc = fileBytes.getShort(30);
        // Big-endian order must be restored, because the other multi-byte fields in this file
        // depend on it.
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    /**
     * {@inheritDoc}
     */
    public void setCRC(short crc) {
        // Unsigned Short
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // CRC is last 2 bytes
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public String toString () {
        String result = "";

        result += "PRODUCT LIST FILE (Version " + getFileVersion() + ")" + System.getProperty("line.separator");

        // Byte 0 is printed raw as a signed value, and product entries are left out of this text.
        result += "Product List - byte[0] : " + (toByteArray()[0])  + System.getProperty("line.separator");
        result += "Product List - Accessibility Flags : " + getAccessibilityFlags() + System.getProperty("line.separator");
        result += "Product List - Is Card Badlisted : " + getIsCardBadListed()  + System.getProperty("line.separator");
        result += "Product List - Is Card Registered: " + getIsCardRegistered()  + System.getProperty("line.separator");
        result += "Product List - Prefererred Language: " + getPreferredLanguage()  + System.getProperty("line.separator");
        result += "Product List - Loyalty Program Counter: " + getLoyaltyProgramCounter()  + System.getProperty("line.separator");
        result += "Product List - Purses Status: " + getPursesStatus()  + System.getProperty("line.separator");
        result += "Product List - Transfer Status: " + getTransferStatus()  + System.getProperty("line.separator");
        result += "Product List - Negative Allowed: " + getNegativeAllowed()  + System.getProperty("line.separator");

        result += "Product List - Individual Load Seq No: " + getIndividualLoadSeqNo()  + System.getProperty("line.separator");

        result += "Product List - Range Load Seq No: " + getRangeLoadSeqNo()  + System.getProperty("line.separator");
        result += String.format("Product List - CRC: %04X", (getCRC() & 0xffff)) + System.getProperty("line.separator");

        return result;
    }

}
