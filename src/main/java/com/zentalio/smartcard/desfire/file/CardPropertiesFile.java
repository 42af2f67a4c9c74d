package com.zentalio.smartcard.desfire.file;

/**
 * Card-wide properties shared by every product and purse on the card.
 */
public interface CardPropertiesFile extends CardFile{
	
	public short getUserProfile();
	public void setUserProfile(short userProfile);


	public int getCardExpirationDate();
	public void setCardExpirationDate(int cardExpirationDate);
	
	public int getUserProfileExpirationDate();
	public void setUserProfileExpirationDate(int userProfileExpirationDate);

	public short getAgencyID();
	public void setAgencyID(short agencyId);
	
	public short getSecurityCode();
	public void setSecurityCode(short securityCode);

    /**
     * Manufacturer, equipment type and equipment id together name the device that last wrote the
     * file.
     */
    public short getMfgId();
	public void setMfgId(short mfgId);
	
	public short getEquipmentType();
	public void setEquipmentType(short equipmentType);
	
	public long getEquipmentId();
	public void setEquipmentId(long equipmentId);
	
	/*
	 * Get total number of times this card has been used to transfer value to another smart card.
	 * @return number of times used after the card was issued
	 * 
	 */
	public short getNumberOfTransfers();
	
	/*
	 * Set total number of times this card has been used to transfer value to another smart card after the card was issued.
	 * @param numberOfTransfers number of times smart card value has been transfered
	 */
	public void setNumberOfTransfers(short numberOfTransfers);
	
	/**
	 * Product and purse counts are kept here, separate from the product list file.
	 */
	public short getNumberOfProducts();
	public void setNumberOfProducts(short numberOfProducts);
	
	public short getNumberOfPurses();
	public void setNumberOfPurses(short numberOfPurses);
}
