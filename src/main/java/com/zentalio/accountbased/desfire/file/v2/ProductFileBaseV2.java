package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.ProductFile;
import com.zentalio.smartcard.bean.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
* A fixed length file that stores all of the data associated with a product. This information is the same for all product types.
* <p>
* This is an abstract class so it cannot be instantiated directly. Must instantiate based on Product Type.
 */
public abstract class ProductFileBaseV2 extends BackedUpFileBase implements ProductFile {

    /**
     * Size of file aka size of byte array.
     */
    private static final int PRODUCT_FILE_SIZE = 32;

    /**
     * The access rights for the file
     */
    private static final short ACCESS_RIGHTS = 0x4823;

    /**
     * Default Constructor.  Calls super()
     */
    public ProductFileBaseV2() {
        super();
    }

    /**
     * Constructor for creating based on existing Card File
     *
     * @param cardFileBytes Card file as byte array
     */
    public ProductFileBaseV2(byte[] cardFileBytes) {
        super(cardFileBytes);
    }

    /**
     * The version is fixed at 2 for every product file in this package; readers of byte 0 or of
     * this value must not assume it comes from the card bytes.
     */
    public byte getFileVersion() {
        return 0x02;
    }

    @Override
    public int getFileSize() {
        // Every field offset below, up to the CRC at bytes 30-31, assumes the buffer is exactly 32
        // bytes long.
        return PRODUCT_FILE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    public short getAccessRights() {
        return ACCESS_RIGHTS;
    }

    /**
     * {@inheritDoc}
     */
    public short getProductType() {
        // Unsigned Byte
        return (short) (fileBytes.get(1) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setProductType(short productType) {
        // Unsigned Byte
        byte productTypeByte = (byte) (productType & 0xff);
        // Only the low 8 bits are kept, so 0x1FF is stored as 0xFF and reads back as 255.
        fileBytes.put(1, productTypeByte);
    }

    /**
     * {@inheritDoc}
     */
    public short getDesignator() {
        // Unsigned Byte
        return (short) (fileBytes.get(2) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setDesignator(short designator) {
        // Unsigned Byte
        byte designatorByte = (byte) (designator & 0xff);
        fileBytes.put(2, designatorByte);
    }

    /**
     * {@inheritDoc}
     */
    public short getDesignatorDetails() {
        // Unsigned Byte
        return (short) (fileBytes.get(3) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setDesignatorDetails(short designatorDetails) {
        // Unsigned Byte
        byte designatorDetailsByte = (byte) (designatorDetails & 0xff);
        fileBytes.put(3, designatorDetailsByte);
    }

    /**
     * {@inheritDoc}
     */
    public int getStartDate() {
        // Unsigned Short
        return fileBytes.getShort(4) & 0xffff;
    }

    /**
     * {@inheritDoc}
     */
    public void setStartDate(int startDate) {
        // Unsigned Short
        short startDateShort = (short) (startDate & 0xffff);
        // The field is stored big-endian as an unsigned 16-bit value, so 70000 wraps to 4464.
        fileBytes.putShort(4, startDateShort);
    }

    /**
     * {@inheritDoc}
     */
    public int getExpDate() {
        // Unsigned Short
        return fileBytes.getShort(6) & 0xffff;
    }

    /**
     * {@inheritDoc}
     */
    public void setExpDate(int expDate) {
        // Unsigned Short
        short expDateShort = (short) (expDate & 0xffff);
        fileBytes.putShort(6, expDateShort);
    }

    /**
     * {@inheritDoc}
     */
    public short getSourceZone() {
        // Unsigned Byte
        return (short) (fileBytes.get(8) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setSourceZone(short sourceZone) {
        // Unsigned Byte
        byte sourceZoneByte = (byte) (sourceZone & 0xff);
        fileBytes.put(8, sourceZoneByte);
    }

    /**
     * {@inheritDoc}
     */
    public short getDestinationZone() {
        // Unsigned Byte
        return (short) (fileBytes.get(9) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setDestinationZone(short destinationZone) {
        // Unsigned Byte
        byte destinationZoneByte = (byte) (destinationZone & 0xff);
        fileBytes.put(9, destinationZoneByte);
    }

    /**
     * {@inheritDoc}
     */
    public short getMfgId() {
        // Unsigned Byte
        return (short) (fileBytes.get(10) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setMfgId(short mfgId) {
        // Unsigned Byte
        byte mfgIdByte = (byte) (mfgId & 0xff);
        fileBytes.put(10, mfgIdByte);
    }

    /**
     * {@inheritDoc}
     */
    public short getEquipmentType() {
        // Unsigned Byte
        return (short) (fileBytes.get(11) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setEquipmentType(short equipmentType) {
        // Unsigned Byte
        byte equipmentTypeByte = (byte) (equipmentType & 0xff);
        fileBytes.put(11, equipmentTypeByte);
    }

    /**
     * {@inheritDoc}
     */
    public long getEquipmentId() {
        // Unsigned Integer
        return fileBytes.getInt(12) & 0xffffffffL;
    }

    /**
     * {@inheritDoc}
     */
    public void setEquipmentId(long equipmentId) {
        // Unsigned Integer
        int equipmentIdInt = (int) (equipmentId & 0xffffffffL);
        // Bytes 12-15 hold an unsigned 32-bit value, and the mask keeps values up to 4294967295
        // without a sign.
        fileBytes.putInt(12, equipmentIdInt);
    }

    /**
     * {@inheritDoc}
     */
    public short getIndividualLoadSeqNo() {
        // Unsigned Byte
        return (short) (fileBytes.get(16) & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
        // Unsigned byte
        byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xff);
        fileBytes.put(16, individualLoadSeqNoByte);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getIsRegistered() {
        // Bit 7 - Registered
        return (fileBytes.get(17) & 0x80) == 0x80;
    }

    /**
     * {@inheritDoc}
     */
    public void setIsRegistered(boolean isRegistered) {
        // Byte 17 packs five flags in bits 3-7, so each setter reads the whole byte first and
        // changes only its own bit.
        byte wholeByte = fileBytes.get(17);
        if (isRegistered) {
            wholeByte |= 0x80;
        } else {
            // Clearing with 0x7f keeps bits 0-6, so the other flags sharing this byte are left as
            // they are.
            wholeByte &= 0x7f;
        }
        fileBytes.put(17, wholeByte);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getIsTpbLock() {
        // Bit 6 - TPB Lock
        return (fileBytes.get(17) & 0x40) == 0x40;
    }

    /**
     * {@inheritDoc}
     */
    public void setIsTpbLock(boolean isTpbLock) {
        byte wholeByte = fileBytes.get(17);
        if (isTpbLock) {
            wholeByte |= 0x40;
        } else {
            // 0xbf is every bit but bit 6, so only the lock flag is cleared.
            wholeByte &= 0xbf;
        }
        fileBytes.put(17, wholeByte);
    }

    /**
     * Get value of the IsAutoRechargeBackend
     * @return IsAutoRechargeBackend
     */
    public boolean getIsAutoRechargeBackend() {
        // Bit 5
        return (fileBytes.get(17) & 0x20) == 0x20;
    }

    /**
     * Set boolean value of IsAutoRechargeBackend
     * @param isAutoRechargeBackend Set IsAutoRechargeBackend true/false
     */
    public void setIsAutoRechargeBackend(boolean isAutoRechargeBackend) {
        byte wholeByte = fileBytes.get(17);
        if (isAutoRechargeBackend) {
            wholeByte |= 0x20;
        } else {
            // 0xdf clears bit 5 alone.
            wholeByte &= 0xdf;
        }
        fileBytes.put(17, wholeByte);
    }

    /**
     * Get value of IsAutoRechargeProduct1
     * @return IsAutoRechargeProduct1
     */
    public boolean getIsAutoRechargePurse1() {
        // Bit 4
        return (fileBytes.get(17) & 0x10) == 0x10;
    }

    /**
     * Set boolean value of IsAutoRechargeProduct1
     * @param isAutoRechargePurse1 Set IsAutoRechargeProduct1 true/false
     */
    public void setIsAutoRechargePurse1(boolean isAutoRechargePurse1) {
        byte wholeByte = fileBytes.get(17);
        if (isAutoRechargePurse1) {
            wholeByte |= 0x10;
        } else {
            // 0xef clears bit 4 alone.
            wholeByte &= 0xef;
        }
        fileBytes.put(17, wholeByte);
    }

    /**
     * Get value of IsAutoRechargeProduct2
     * @return IsAutoRechargeProduct2
     */
    public boolean getIsAutoRechargePurse2() {
        // Bit 3
        return (fileBytes.get(17) & 0x08) == 0x08;
    }

    /**
     * Set boolean value of IsAutoRechargeProduct2
     * @param isAutoRechargePurse2 Set IsAutoRechargeProduct2 true/false
     */
    public void setIsAutoRechargePurse2(boolean isAutoRechargePurse2) {
        byte wholeByte = fileBytes.get(17);
        if (isAutoRechargePurse2) {
            wholeByte |= 0x08;
        } else {
            // 0xf7 clears bit 3 alone.
            wholeByte &= 0xf7;
        }
        fileBytes.put(17, wholeByte);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getIsLinkedToUserProfile() {
        // Bit 7
        return (fileBytes.get(18) & 0x80) == 0x80;
    }

    /**
     * {@inheritDoc}
     */
    public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile) {
        // Byte 18 is shared: bit 7 is this flag and bits 0-3 are the high nibble of the TPB code.
        byte wholeByte = fileBytes.get(18);
        if (isLinkedToUserProfile) {
            wholeByte |= 0x80;
        } else {
            wholeByte &= 0x7f;
        }
        fileBytes.put(18, wholeByte);
    }

    /**
     * {@inheritDoc}
     */
    public short getTpbCode() {
        // Returns Byte 18, Bits 0-3  and Byte 19 as Unsigned Short
        byte wholeByte = fileBytes.get(18);
        // Only bits 0-3 belong to the code, so the linked-profile flag in bit 7 is masked off
        // before the value is joined.
        wholeByte &= 0x0f;

        // A new ByteBuffer is big-endian, so byte 18's nibble becomes the high byte; for example
        // 0x0A and 0x34 give 0x0A34 (2612).
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(19));

        // The result is a 12-bit value from 0 to 4095, so it is never negative as a short.
        return byteBuffer.getShort(0);
    }

    /**
     * {@inheritDoc}
     */
    public void setTpbCode(short tpbCode) {
        // Splitting the short big-endian puts the high byte at index 0 and the low byte at index
        // 1.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(tpbCode);

        byte wholeByte = fileBytes.get(18);
        // Bits 4-7 of byte 18, which include the linked-profile flag, are kept; only the low
        // nibble takes the code.
        wholeByte &= 0xf0;
        // Only 12 bits are kept: 0x1A34 is stored as 0x0A34.
        wholeByte |= byteBuffer.get(0) & 0x0F;
        fileBytes.put(18, wholeByte);
        fileBytes.put(19, byteBuffer.get(1));
    }

    /**
     * {@inheritDoc}
     */
    public long getRangeLoadSeqNo() {
        // Unsigned Integer
        return fileBytes.getInt(20) & 0xffffffffL;
    }

    /**
     * Bytes 20-23 hold an unsigned 32-bit sequence number; larger values wrap modulo 2^32.
     */
    public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
        // Unsigned Integer
        int rangeLoadSeqNoInt = (int) (rangeLoadSeqNo & 0xffffffffL);
        fileBytes.putInt(20, rangeLoadSeqNoInt);
    }

    /**
     * Get the CRC of the file.
     *
     * @return CRC value
     */
    public short getCRC() {
        // Unsigned Short
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // CRC is last 2 bytes
        short crc = fileBytes.getShort(30);
        // The CRC is little-endian while every other field is big-endian, so the order is switched
        // for this read only and must be restored afterwards.
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    /**
     * Set the CRC of the file.
     *
     * @param crc CRC value
     */
    public void setCRC(short crc) {
        // Unsigned Short
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // CRC is last 2 bytes
        fileBytes.putShort(30, crc);
        // Restoring big-endian is required; if it were left little-endian, every later multi-byte
        // get or put would return swapped bytes.
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public String toString () {
        String result = "";

        // The product type is looked up by its byte value, and the enum name is printed on the
        // next lines.
        Constants.ProductType productType = Constants.ProductType.getByValue((byte) getProductType());

        result += "\tPRODUCT FILE (Version " + getFileVersion() + ")\n";
        result += "\tProduct byte[0]: " + toByteArray()[0] + "\n";
        // The masks in these lines repeat the unsigned conversion the getters already do, so the
        // printed values match the getters.
        result += String.format("\tProduct Type: %s (%d)\n", productType.name(), (getProductType() & 0xff));
        result += String.format("\tDesignator: %d\n", (getDesignator() & 0xff));
        result += String.format("\tDesignator Details: %d\n", (getDesignatorDetails() & 0xff));
        result += String.format("\tStart Date: %d\n", (getStartDate() & 0xffff));
        result += String.format("\tExp Date: %d\n", (getExpDate() & 0xffff));
        result += String.format("\tSource Zone: %d\n", (getSourceZone() & 0xff));
        result += String.format("\tDest Zone: %d\n", (getDestinationZone() & 0xff));
        result += String.format("\tMfg Id: %d\n", (getMfgId() & 0xff));
        result += String.format("\tEquip Type: %d\n", (getEquipmentType() & 0xff));
        result += String.format("\tEquip Id: %d\n", (getEquipmentId()));
        result += String.format("\tInd Load Seq No: %d\n", (getIndividualLoadSeqNo() & 0xff));
        result += String.format("\tIs Registered: %s\n", getIsRegistered());
        result += String.format("\tIs Tpb Lock: %s\n", getIsTpbLock());
        result += String.format("\tIs Auto Backend: %s\n", getIsAutoRechargeBackend());
        result += String.format("\tIs Auto Purse1: %s\n", getIsAutoRechargePurse1());
        result += String.format("\tIs Auto Purse2: %s\n", getIsAutoRechargePurse2());
        result += String.format("\tIs Link to Profile: %s\n", getIsLinkedToUserProfile());

        result += String.format("\tTbpCode: %d\n", (getTpbCode() & 0xffff));
        result += String.format("\tRange Load Seq No: %d\n", (getRangeLoadSeqNo()));
        // The CRC is printed as four hex digits, with the low byte taken from byte 30.
        result += String.format("\tCRC: %04X\n", (getCRC() & 0xffff));

        return result;
    }

}
