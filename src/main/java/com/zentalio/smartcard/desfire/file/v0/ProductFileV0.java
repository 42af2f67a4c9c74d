/*
 * Represents a version 0 product file of 32 bytes (0x20) on the backed-up file base, with a fixed
 * access-rights word. Its product fields are placeholders: each field getter returns zero or false
 * and each setter ignores its value. The bytes given to the constructor are kept by the base class
 * but never decoded here, and nothing written through the setters reaches them.
 */
package com.zentalio.smartcard.desfire.file.v0;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.ProductFile;

public final class ProductFileV0 extends BackedUpFileBase implements ProductFile
{
    /**
     * Returned by getFileSize; 0x20 is 32 bytes.
     */
    public static final int PRODUCT_FILE_SIZE = 0x20;
    /**
     * Shift binds tighter than OR, so this is 0x4800 | 0x20 | 0x03 = 0x4823 (18467), which still
     * fits in a signed short.
     */
    public static final short ACCESS_RIGHTS = 72 << 8 | (0x2 << 4) | 3;

    public ProductFileV0()
    {
    }

    /**
     * Hands the raw bytes to the base class unchanged.
     */
    public ProductFileV0(final byte[] fileBytes)
    {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion()
    {
        return 0x00;
    }

    @Override
    public int getFileSize()
    {
        return PRODUCT_FILE_SIZE;
    }

    /**
     * Returns the constant rather than anything read from the file bytes.
     */
    @Override
    public short getAccessRights()
    {
        return ACCESS_RIGHTS;
    }

    @Override
    public short getProductType()
    {
        return 0;
    }

    @Override
    public void setProductType(final short productType) {
    }


    @Override
    public short getDesignator()
    {
        return 0;
    }

    @Override
    public void setDesignator(final short designator) {
    }

    @Override
    public short getDesignatorDetails()
    {
        return 0;
    }

    @Override
    public void setDesignatorDetails(final short designatorDetails) {
    }

    @Override
    public int getStartDate()
    {
        return 0;
    }

    @Override
    public void setStartDate(final int startDate) {
    }

    @Override
    public int getExpDate()
    {
        return 0;
    }

    @Override
    public void setExpDate(final int expDate) {
    }

    @Override
    public short getSourceZone()
    {
        return 0;
    }

    @Override
    public void setSourceZone(final short sourceZone) {
    }

    @Override
    public short getDestinationZone()
    {
        return 0;
    }

    @Override
    public void setDestinationZone(final short destinationZone) {
    }

    @Override
    public short getMfgId()
    {
        return 0;
    }

    @Override
    public void setMfgId(final short mfgId) {
    }

    @Override
    public short getEquipmentType()
    {
        return 0;
    }

    @Override
    public void setEquipmentType(final short equipmentType) {
    }

    @Override
    public long getEquipmentId()
    {
        return 0;
    }

    @Override
    public void setEquipmentId(final long equipmentId) {
    }

    @Override
    public short getIndividualLoadSeqNo()
    {
        return 0;
    }

    @Override
    public void setIndividualLoadSeqNo(final short individualLoadSeqNo) {
    }

    /**
     * The three boolean flags below follow the same pattern: the getters report false and the
     * setters store nothing.
     */
    @Override
    public boolean getIsRegistered(){return false;}

    @Override
    public void setIsRegistered(boolean isRegistered){ }

    @Override
    public boolean getIsTpbLock(){ return false;}

    @Override
    public void setIsTpbLock(boolean isTpbLock){}

    @Override
    public boolean getIsLinkedToUserProfile(){return false;}

    @Override
    public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile){ }


    @Override
    public short getTpbCode()
    {
        return 0;
    }

    @Override
    public void setTpbCode(final short tpbCode) {
    }

    @Override
    public long getRangeLoadSeqNo()
    {
        return 0;
    }

    @Override
    public void setRangeLoadSeqNo(final long rangeLoadSeqNo) {
    }

    /**
     * Zero regardless of content; no checksum is computed or read here.
     */
    @Override
    public short getCRC()
    {
        return 0;
    }

    @Override
    public void setCRC(final short crc) {
    }
}
