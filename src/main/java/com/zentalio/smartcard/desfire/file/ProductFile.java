/*
 * Common contract for a product file: the product's type and designator, start and expiry dates,
 * zones, issuing equipment, load sequence numbers, status flags and a code field. Each field has a
 * getter and setter pair except access rights, which can only be read.
 */
package com.zentalio.smartcard.desfire.file;

public interface ProductFile extends CardFile {

	public short getProductType();
	public void setProductType(short productType);

	/**
	 * The designator is a short here, while the journal interfaces declare it as a byte, so values
	 * copied between them need narrowing.
	 */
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
	public void setIsLinkedToUserProfile(boolean isLinkedToUserprofile);
	
	public short getTpbCode();
	public void setTpbCode(short tpbCode);
	
	public long getRangeLoadSeqNo();
	public void setRangeLoadSeqNo(long rangeLoadSeqNo);
	
	/**
	 * Redeclared from CardFile without change, so each implementation still supplies its own size.
	 */
	@Override
	public int getFileSize();
	
	/**
	 * There is no setter for this, and CardFile itself does not declare access rights.
	 */
	public short getAccessRights();
	
}
