/*
 * Common contract for product records on the card: product type, designator and its details, int
 * start and expiry dates, source and destination zones, equipment identity, registration, lock and
 * user-profile link flags, a code, and individual and range load sequence numbers. It declares
 * most of AccountFile's members, but here the product type is a short rather than a byte. The
 * employee pass, period pass, stored ride and stored value product files extend it.
 */
package com.zentalio.accountbased.desfire.file;

public interface ProductFile extends CardFile {

    public short getProductType();
    public void setProductType(short productType);

    public short getDesignator();
    public void setDesignator(short designator);

    public short getDesignatorDetails();
    public void setDesignatorDetails(short designatorDetails);

    public int getStartDate();
    public void setStartDate(int startDate);

    public int getExpDate();
    public void setExpDate(int expDate);

    public short getSourceZone();
    public void setSourceZone(short sourceZone);

    public short getDestinationZone();
    public void setDestinationZone(short destinationZone);

    public short getMfgId();
    public void setMfgId(short mfgId);

    public short getEquipmentType();
    public void setEquipmentType(short equipmentType);

    public long getEquipmentId();
    public void setEquipmentId(long equipmentId);

    public short getIndividualLoadSeqNo();
    public void setIndividualLoadSeqNo(short individualLoadSeqNo);

    public boolean getIsRegistered();
    public void setIsRegistered(boolean isRegistered);

    public boolean getIsTpbLock();
    public void setIsTpbLock(boolean isTpbLock);

    public boolean getIsLinkedToUserProfile();
    public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile);

    public short getTpbCode();
    public void setTpbCode(short tpbCode);

    public long getRangeLoadSeqNo();
    public void setRangeLoadSeqNo(long rangeLoadSeqNo);

    /**
     * Redeclared from CardFile; when read from the FileBase constructor it must not depend on
     * subclass fields.
     */
    @Override
    public int getFileSize();
    /**
     * Same short type as FileSettings.getAccessRights, but declared on the file itself.
     */
    public short getAccessRights();
}
