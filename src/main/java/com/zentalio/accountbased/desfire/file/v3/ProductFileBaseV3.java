/*
 * Reads and writes the fields of a 32-byte version-3 product record held in the inherited buffer
 * fileBytes, each at a fixed absolute offset. Single-byte fields are masked with 0xff so they come
 * back unsigned, and two- and four-byte fields are masked the same way into int or long. Several
 * flags share bytes 17 and 18, so their setters read the whole byte, change only their own bits
 * and write it back. The CRC at bytes 30–31 is read little-endian, while the other multi-byte
 * fields use the buffer's current order, which the CRC accessors set back to big-endian.
 * Subclasses add the fields in bytes 24–29.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.ProductFile;
import com.zentalio.smartcard.bean.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ProductFileBaseV3 extends BackedUpFileBase implements ProductFile {

    /**
     * Record length in bytes; the CRC takes the last two, at offsets 30 and 31.
     */
    private static final int PRODUCT_FILE_SIZE = 32;

    /**
     * Returned unchanged by getAccessRights for every version-3 product file.
     */
    private static final short ACCESS_RIGHTS = 0x4823;

    public ProductFileBaseV3() {
    }

    /**
     * The record bytes go to the base class; every accessor here indexes them at absolute offsets
     * up to 31.
     */
    public ProductFileBaseV3(byte[] productFileBytes) {
        super(productFileBytes);
    }

    @Override
    public byte getFileVersion() {
        return 3;
    }

    @Override
    public int getFileSize() {
        return PRODUCT_FILE_SIZE;
    }

    @Override
    public short getAccessRights() {
        return ACCESS_RIGHTS;
    }

    @Override
    public short getProductType() {
        // Masking undoes sign extension, so a stored 0xC8 reads as 200 rather than -56.
        return (short)(fileBytes.get(1) & 0xff);
    }

    @Override
    public void setProductType(short productType) {
        // Only the low 8 bits are kept; for example 300 (0x12C) is stored as 0x2C, i.e. 44.
        byte productTypeByte = (byte)(productType & 0xff);
        fileBytes.put(1, productTypeByte);
    }

    @Override
    public short getDesignator() {
        return (short)(fileBytes.get(2) & 0xff);
    }

    @Override
    public void setDesignator(short designator) {
        byte designatorByte = (byte)(designator & 0xff);
        fileBytes.put(2, designatorByte);
    }

    @Override
    public short getDesignatorDetails() {
        return (short)(fileBytes.get(3) & 0xff);
    }

    @Override
    public void setDesignatorDetails(short designatorDetails) {
        byte designatorDetailsByte = (byte)(designatorDetails & 0xff);
        fileBytes.put(3, designatorDetailsByte);
    }

    @Override
    public int getStartDate() {
        // Two bytes at offsets 4–5; the 0xffff mask gives 0..65535, so 0xFFFF reads as 65535, not
        // -1.
        return fileBytes.getShort(4) & 0xffff;
    }

    @Override
    public void setStartDate(int startDate) {
        // Values above 65535 wrap; for example 65536 is stored as 0.
        short startDateShort = (short)(startDate & 0xffff);
        fileBytes.putShort(4, startDateShort);
    }

    @Override
    public int getExpDate() {
        return fileBytes.getShort(6) & 0xffff;
    }

    @Override
    public void setExpDate(int expDate) {
        short expDateShort = (short)(expDate & 0xffff);
        fileBytes.putShort(6, expDateShort);
    }

    @Override
    public short getSourceZone() {
        return (short)(fileBytes.get(8) & 0xff);
    }

    @Override
    public void setSourceZone(short sourceZone) {
        byte sourceZoneByte = (byte)(sourceZone & 0xff);
        fileBytes.put(8, sourceZoneByte);
    }

    @Override
    public short getDestinationZone() {
        return (short)(fileBytes.get(9) & 0xff);
    }

    @Override
    public void setDestinationZone(short destinationZone) {
        byte destinationZoneByte = (byte)(destinationZone & 0xff);
        fileBytes.put(9, destinationZoneByte);
    }

    @Override
    public short getMfgId() {
        return (short)(fileBytes.get(10) & 0xff);
    }

    @Override
    public void setMfgId(short mfgId) {
        byte mfgIdByte = (byte)(mfgId & 0xff);
        fileBytes.put(10, mfgIdByte);
    }

    @Override
    public short getEquipmentType() {
        return (short)(fileBytes.get(11) & 0xff);
    }

    @Override
    public void setEquipmentType(short equipmentType) {
        byte equipmentTypeByte = (byte)(equipmentType & 0xff);
        fileBytes.put(11, equipmentTypeByte);
    }

    @Override
    public long getEquipmentId() {
        // Four bytes at 12–15 are masked into a long so values above 2^31-1 stay positive;
        // 0xFFFFFFFF reads as 4294967295.
        return fileBytes.getInt(12) & 0xffffffffL;
    }

    @Override
    public void setEquipmentId(long equipmentId) {
        int equipmentIdInt = (int)(equipmentId & 0xffffffffL);
        fileBytes.putInt(12, equipmentIdInt);
    }

    @Override
    public short getIndividualLoadSeqNo() {
        return (short)(fileBytes.get(16) & 0xff);
    }

    @Override
    public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
        byte individualLoadSeqNoByte = (byte)(individualLoadSeqNo & 0xff);
        fileBytes.put(16, individualLoadSeqNoByte);
    }

    @Override
    public boolean getIsRegistered() {
        byte wholeByte = fileBytes.get(17);
        // Bit 7 of byte 17; testing the sign-extended int against 0x80 still isolates just that
        // bit.
        return (wholeByte & 0x80) == 0x80;
    }

    @Override
    public void setIsRegistered(boolean registered) {
        // Read-modify-write keeps bit 6, the TPB lock flag, and the other bits of byte 17 as they
        // were.
        byte wholeByte = fileBytes.get(17);
        if(registered) {
            wholeByte |= 0x80;
        } else {
            wholeByte &= 0x7f;
        }
        fileBytes.put(17, wholeByte);
    }

    @Override
    public boolean getIsTpbLock() {
        byte wholeByte = fileBytes.get(17);
        return (wholeByte & 0x40) == 0x40;
    }

    @Override
    public void setIsTpbLock(boolean tpbLock) {
        byte wholeByte = fileBytes.get(17);
        if(tpbLock) {
            wholeByte |= 0x40;
        } else {
            // 0xbf clears only bit 6 and leaves the registered flag in bit 7 intact.
            wholeByte &= 0xbf;
        }
        fileBytes.put(17, wholeByte);
    }

    @Override
    public boolean getIsLinkedToUserProfile() {
        byte wholeByte = fileBytes.get(18);
        // Bit 7 of byte 18; the low nibble of the same byte belongs to the TPB code.
        return(wholeByte & 0x80) == 0x80;
    }

    @Override
    public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile) {
        byte wholeByte = fileBytes.get(18);
        if(isLinkedToUserProfile) {
            wholeByte |= 0x80;
        } else {
            wholeByte &= 0x7f;
        }
        fileBytes.put(18, wholeByte);
    }

    @Override
    public short getTpbCode() {
        // The TPB code is 12 bits: the low nibble of byte 18 is its high part and byte 19 its low
        // byte. For byte 18 = 0x8A and byte 19 = 0x3C, the result is 0x0A3C = 2620, so the range
        // is 0..4095.
        byte wholeByte = fileBytes.get(18);
        //get the last 4 bits
        wholeByte = (byte)(wholeByte & (byte)0x0F);
        // A fresh ByteBuffer is big-endian, so the byte put first becomes the high byte of the
        // short.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(19));
        return byteBuffer.getShort(0);
    }

    @Override
    public void setTpbCode(short tpbCode) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // In the big-endian buffer, index 0 holds bits 8–15 of the code and index 1 holds bits
        // 0–7.
        byteBuffer.putShort(tpbCode);

        //set just the last 4 bits
        byte wholeByte = fileBytes.get(18);
        // Keeps the upper nibble of byte 18, including the linked-to-profile flag, and stores bits
        // 8–11 of the code in the lower nibble. Bits 12–15 are dropped, so 0x1A3C is stored as
        // 0x0A3C.
        wholeByte = (byte)((wholeByte & (byte)0xF0) | (byteBuffer.get(0)&0x0F));

        fileBytes.put(18, wholeByte);
        fileBytes.put(19, byteBuffer.get(1));
    }

    @Override
    public long getRangeLoadSeqNo() {
        // Bytes 20–23, read as an unsigned 32-bit value.
        return fileBytes.getInt(20) & 0xffffffffL;
    }

    @Override
    public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
        int rangeLoadSeqNoInt = (int)(rangeLoadSeqNo & 0xffffffffL);
        fileBytes.putInt(20, rangeLoadSeqNoInt);
    }

    @Override
    public short getCRC() {
        //switch to little endian
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian means byte 30 is the low byte, so bytes 0x34, 0x12 read as 0x1234. The
        // order is shared buffer state, so no other accessor may run between the switch and the
        // restore.
        short crc = fileBytes.getShort(30);

        //set back to big endian
        fileBytes.order(ByteOrder.BIG_ENDIAN);

        return crc;
    }

    @Override
    public void setCRC(short crc) {
        //switch to little endian
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // The value is written low byte first: 0x1234 puts 0x34 at offset 30 and 0x12 at offset
        // 31. Nothing here computes or checks the CRC.
        fileBytes.putShort(30, crc);

        //set back to big endian
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public String toString() {
        String result = "";
        // The type name comes from the Constants enum lookup on the low byte of the product type.
        Constants.ProductType productType = Constants.ProductType.getByValue((byte)getProductType());
        result += String.format("\tProduct Type: %s (%d)\n", productType.name(), getProductType() & 0xff);
        result += String.format("\tDesignator: %d\n", getDesignator() & 0xff);
        result += String.format("\tDesignator Details: %d\n", getDesignatorDetails() & 0xff);
        result += String.format("\tStart Date: %d\n", getStartDate() & 0xffff);
        result += String.format("\tExp Date: %d\n", getExpDate() & 0xffff);
        result += String.format("\tSource Zone: %d\n", getSourceZone() & 0xff);
        result += String.format("\tDest Zone: %d\n", getDestinationZone() & 0xff);
        result += String.format("\tMfg Id: %d\n", getMfgId() & 0xff);
        result += String.format("\tEquip Type: %d\n", getEquipmentType() & 0xff);
        result += String.format("\tEquip Id: %d\n", getEquipmentId());
        result += String.format("\tInd Load Seq No: %d\n", getIndividualLoadSeqNo() & 0xff);
        result += String.format("\tIs Registered: %s\n", getIsRegistered());
        result += String.format("\tIs Tpb Lock: %s\n", getIsTpbLock());
        result += String.format("\tIs Link to Profile: %s\n", getIsLinkedToUserProfile());
        // Printed in decimal; the value stays within 0..4095 because only 12 bits are stored.
        result += String.format("\tTbpCode: %d\n", getTpbCode() & 0xffff);
        result += String.format("\tRange Load Seq No: %d\n", getRangeLoadSeqNo());
        // The mask keeps a negative short from printing with a sign-extended prefix, so -2 prints
        // as FFFE.
        result += String.format("\tCRC: %04X\n", getCRC() & 0xffff);
        return result;
    }
}
