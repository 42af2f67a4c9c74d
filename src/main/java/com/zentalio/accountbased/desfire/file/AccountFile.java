/*
 * Account record stored on the card, exposed as paired getters and setters on top of the CardFile
 * contract of type, size, version, bytes and CRC. It holds enabled, fulfilled and bad-listed
 * flags, a byte product type, and the designator, dates, zones, equipment identity, registration
 * and lock flags and load sequence numbers that ProductFile also declares. Dates are ints and the
 * equipment id is a long.
 */
package com.zentalio.accountbased.desfire.file;

public interface AccountFile extends CardFile {

	public boolean getIsAccountEnabled();
	public void setIsAccountEnabled(boolean isAccountEnabled);

	public boolean getIsAccountFulfilled();
	public void setIsAccountFulfilled(boolean isAccountFulfilled);

	public boolean getIsAccountBadListed();
	public void setIsAccountBadListed(boolean isAccountBadListed);

	public short getDesignator();
	public void setDesignator(short designator);

	public short getUserProfile();
	public void setUserProfile(short userProfile);

	public short getDesignatorDetails();
	public void setDesignatorDetails(short designatorDetails);

	public int getCardExpirationDate();
	public void setCardExpirationDate(int cardExpirationDate);

	public byte getProductType();
	public void setProductType(byte productType);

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
	 * If an implementation extends FileBase, the FileBase constructor reads this size before the
	 * subclass fields are set, so the value must not depend on those fields.
	 */
	@Override
	public int getFileSize();
	/**
	 * Declared here rather than in CardFile, so only account, product and transfer files promise
	 * it.
	 */
	public short getAccessRights();
}
