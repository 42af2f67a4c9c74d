/*
 * Reads and writes the fields of the 32-byte version-3 product-list record in the inherited buffer
 * fileBytes. The fields are a purses-status nibble, per-product priority/condition bytes and type
 * nibbles indexed by product number, a loyalty counter, two load sequence numbers, a byte of
 * status flags, a byte split between accessibility flags and language, and a little-endian CRC.
 * Each setter for a packed field reads the shared byte, replaces only its own bits and writes it
 * back, so fields in one byte can be set in any order. The CRC accessors switch the buffer to
 * little-endian and restore big-endian afterwards.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.enums.ProductNumber;

import java.nio.ByteOrder;

public class ProductListFileV3 extends BackedUpFileBase implements ProductListFile {

    public ProductListFileV3() {
    }

    public ProductListFileV3(byte[] productListFileBytes) {
        super(productListFileBytes);
    }

    @Override
    public byte getFileVersion() {
        return 3;
    }

    @Override
    public int getFileSize() {
        // Same 32-byte length as the product files, with the CRC in the last two bytes.
        return 32;
    }

    public byte getPursesStatus() {
        byte wholeByte = fileBytes.get(1);
        // The low nibble of byte 1, giving 0..15.
        return (byte)(wholeByte & (byte)0x0F);
    }

    public void setPursesStatus(byte pursesStatus) {
        byte wholeByte = fileBytes.get(1);
        // Keeps the high nibble of byte 1, and only the low 4 bits of the argument are stored; for
        // example 0x13 stores 3.
        wholeByte = (byte)((wholeByte & (byte)0xF0) | (pursesStatus & (byte)0x0F));
        fileBytes.put(1, wholeByte);
    }

    @Override
    public short getProductPriorityAndCondition(ProductNumber productNumber) {
        // Product number n maps to byte 2n, so number 3 reads byte 6. Its type sits in the byte
        // right after.
        int byteNumber = productNumber.getProductNumber() * 2;
        return (short)(fileBytes.get(byteNumber) & 0xff);
    }

    @Override
    public void setProductPriorityAndCondition(ProductNumber productNumber, short priorityAndCondition) {
        int byteNumber = productNumber.getProductNumber() * 2;
        byte priorityAndConditionByte = (byte)(priorityAndCondition & 0xff);
        // Only the low 8 bits are stored, so 256 becomes 0.
        fileBytes.put(byteNumber, priorityAndConditionByte);
    }

    @Override
    public byte getProductType(ProductNumber productNumber) {
        // The low nibble of byte 2n+1; for product number 3 that is byte 7.
        int byteNumber = (productNumber.getProductNumber() * 2) + 1;
        byte wholeByte = fileBytes.get(byteNumber);
        wholeByte = (byte)(wholeByte & (byte)0x0F);
        return wholeByte;
    }

    @Override
    public void setProductType(ProductNumber productNumber, byte productType) {
        int byteNumber = (productNumber.getProductNumber() * 2) + 1;
        byte wholeByte = fileBytes.get(byteNumber);
        // Keeps the upper nibble of byte 2n+1 and stores only the low 4 bits of productType, so
        // 0x1F becomes 0x0F.
        wholeByte = (byte)((wholeByte & (byte)0xF0) | (productType & (byte)0x0F));
        fileBytes.put(byteNumber, wholeByte);
    }

    public byte getLoyaltyProgramCounter() {
        // Returned without masking, so stored values above 127 come back negative, unlike the
        // masked fields.
        return fileBytes.get(22);
    }

    public void setLoyaltyProgramCounter(byte loyaltyProgramCounter) {
        fileBytes.put(22, loyaltyProgramCounter);
    }

    @Override
    public short getIndividualLoadSeqNo() {
        // Byte 23, read unsigned as 0..255.
        return (short)(fileBytes.get(23) & 0xff);
    }

    @Override
    public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
        byte individualLoadSeqNoByte = (byte)(individualLoadSeqNo & 0xff);
        fileBytes.put(23, individualLoadSeqNoByte);
    }

    @Override
    public long getRangeLoadSeqNo() {
        // Bytes 24–27, read as an unsigned 32-bit value.
        return fileBytes.getInt(24) & 0xffffffffL;
    }

    @Override
    public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
        int rangeLoadSeqNoInt = (int)(rangeLoadSeqNo & 0xffffffffL);
        fileBytes.putInt(24, rangeLoadSeqNoInt);
    }

    public boolean getTransferStatus() {
        // Byte 28 packs six flags from bit 7 down to bit 2: transfer 0x80, registered 0x40,
        // badlisted 0x20, negative allowed 0x10, pay-as-you-go 0x08 and bonus 0x04. Bits 1 and 0
        // are not touched by this class.
        byte wholeByte = fileBytes.get(28);
        return (wholeByte & 0x80) == 0x80;
    }

    public void setTransferStatus(boolean transferStatus) {
        byte wholeByte = fileBytes.get(28);
        if(transferStatus) {
            wholeByte |= 0x80;
        } else {
            // 0x7f clears only bit 7, leaving the other five flags in byte 28 unchanged.
            wholeByte &= 0x7f;
        }
        fileBytes.put(28, wholeByte);
    }

    @Override
    public boolean getIsCardRegistered() {
        byte wholeByte = fileBytes.get(28);
        return (wholeByte & 0x40) == 0x40;
    }

    @Override
    public void setIsCardRegistered(boolean isCardRegistered) {
        byte wholeByte = fileBytes.get(28);
        if(isCardRegistered) {
            wholeByte |= 0x40;
        } else {
            // 0xbf clears only bit 6.
            wholeByte &= 0xbf;
        }
        fileBytes.put(28, wholeByte);
    }

    @Override
    public boolean getIsCardBadListed() {
        byte wholeByte = fileBytes.get(28);
        return (wholeByte & 0x20) == 0x20;
    }

    @Override
    public void setIsCardBadListed(boolean isCardBadListed) {
        byte wholeByte = fileBytes.get(28);
        if(isCardBadListed) {
            wholeByte |= 0x20;
        } else {
            // 0xdf clears only bit 5.
            wholeByte &= 0xdf;
        }
        fileBytes.put(28, wholeByte);
    }

    public boolean getNegativeAllowed() {
        byte wholeByte = fileBytes.get(28);
        return (wholeByte & 0x10) == 0x10;
    }

    public void setNegativeAllowed(boolean negativeAllowed) {
        byte wholeByte = fileBytes.get(28);
        if(negativeAllowed) {
            wholeByte |= 0x10;
        } else {
            // 0xef clears only bit 4.
            wholeByte &= 0xef;
        }
        fileBytes.put(28, wholeByte);
    }

    public boolean getPayAsYouGoStatus() {
        byte wholeByte = fileBytes.get(28);
        return (wholeByte & 0x08) == 0x08;
    }

    public void setPayAsYouGoStatus(boolean payAsYouGoStatus) {
        byte wholeByte = fileBytes.get(28);
        if(payAsYouGoStatus) {
            wholeByte |= 0x08;
        } else {
            // 0xf7 clears only bit 3.
            wholeByte &= 0xf7;
        }
        fileBytes.put(28, wholeByte);
    }

    public boolean getBonusStatus() {
        byte wholeByte = fileBytes.get(28);
        return (wholeByte & 0x04) == 0x04;
    }

    public void setBonusStatus(boolean bonusStatus) {
        byte wholeByte = fileBytes.get(28);
        if(bonusStatus) {
            wholeByte |= 0x04;
        } else {
            // 0xfb clears only bit 2.
            wholeByte &= 0xfb;
        }
        fileBytes.put(28, wholeByte);
    }

    @Override
    public byte getAccessibilityFlags() {
        byte wholeByte = fileBytes.get(29);
        // The top three bits of byte 29. The shift acts on the sign-extended int, and the 0x07
        // mask discards the extra ones, so 0xE5 gives 7.
        return (byte)((wholeByte >>> 5) & (byte)0x07);
    }

    @Override
    public void setAccessibilityFlags(byte accessibilityFlags) {
        byte wholeByte = fileBytes.get(29);
        // Keeps the low five bits (the language) and places the flags, cut to 3 bits, in bits 5–7.
        // Flags 5 with language 0x0C give 0xAC.
        wholeByte = (byte)((wholeByte & (byte)0x1F) | (byte)((accessibilityFlags & (byte)0x07) << 5));
        fileBytes.put(29, wholeByte);
    }

    @Override
    public byte getPreferredLanguage() {
        byte wholeByte = fileBytes.get(29);
        // The low five bits of byte 29, giving 0..31.
        return (byte)(wholeByte & (byte)0x1F);
    }

    @Override
    public void setPreferredLanguage(byte preferredLanguage) {
        byte wholeByte = fileBytes.get(29);
        // Keeps the accessibility bits 5–7 and stores only 5 bits of the language, so 40 (0x28) is
        // stored as 8.
        wholeByte = (byte)((wholeByte & (byte)0xE0) | (preferredLanguage & (byte)0x1F));
        fileBytes.put(29, wholeByte);
    }

    @Override
    public short getCRC() {
        //switch to little endian
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 30 is the low byte and byte 31 the high byte. Big-endian order must be restored
        // before the buffer is used again.
        short crc = fileBytes.getShort(30);

        //set back to big endian
        fileBytes.order(ByteOrder.BIG_ENDIAN);

        return crc;
    }

    @Override
    public void setCRC(short crc) {
        //switch to little endian
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // Writes the low byte at offset 30 first; the caller supplies the CRC value.
        fileBytes.putShort(30, crc);

        //set back to big endian
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public String toString() {
        String result = "";
        result += "PRODUCT LIST FILE (Version " + getFileVersion() + ")" + System.getProperty("line.separator");
        // The raw first byte comes from the base class's byte array and prints as a signed
        // decimal.
        result += "Product List - byte[0] : " + this.toByteArray()[0] + System.getProperty("line.separator");
        result += "Product List - Accessibility Flags : " + getAccessibilityFlags() + System.getProperty("line.separator");
        result += "Product List - Is Card Badlisted : " + getIsCardBadListed()  + System.getProperty("line.separator");
        result += "Product List - Is Card Registered: " + getIsCardRegistered() + System.getProperty("line.separator");
        result += "Product List - Prefererred Language: " + getPreferredLanguage() + System.getProperty("line.separator");
        result += "Product List - Loyalty Program Counter: " + getLoyaltyProgramCounter() + System.getProperty("line.separator");
        result += "Product List - Purses Status: " + getPursesStatus() + System.getProperty("line.separator");
        result += "Product List - Transfer Status: " + getTransferStatus() + System.getProperty("line.separator");
        result += "Product List - Bonus Status: " + getBonusStatus() + System.getProperty("line.separator");
        result += "Product List - Pay As You Go Status: " + getPayAsYouGoStatus() + System.getProperty("line.separator");
        result += "Product List - Negative Allowed: " + getNegativeAllowed() + System.getProperty("line.separator");
        result += "Product List - Individual Load Seq No: " + getIndividualLoadSeqNo() + System.getProperty("line.separator");
        result += "Product List - Range Load Seq No: " + getRangeLoadSeqNo() + System.getProperty("line.separator");
        // The mask keeps negative values from printing with a sign-extended prefix, so -2 prints
        // as FFFE.
        result += String.format("Product List - CRC: %04X", getCRC() & 0xffff) + System.getProperty("line.separator");
        return result;
    }
}
