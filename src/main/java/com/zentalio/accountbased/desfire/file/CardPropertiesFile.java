/*
 * Card-level properties: the user profile and its expiration date, the card expiration date, an
 * agency id, a security code, the equipment identity (manufacturer id, equipment type, long
 * equipment id), and counts of transfers, products and purses. Each value has a paired getter and
 * setter, and the CardFile contract adds type, size, version, bytes and CRC.
 */
package com.zentalio.accountbased.desfire.file;

public interface CardPropertiesFile extends CardFile {

    public short getUserProfile();
    public void setUserProfile(short userProfile);

    public int getCardExpirationDate();
    public void setCardExpirationDate(int cardExpirationDate);

    public int getUserProfileExpirationDate();
    public void setUserProfileExpirationDate(int userProfileExpirationDate);

    public short getAgencyID();
    public void setAgencyID(short agencyID);

    public short getSecurityCode();
    public void setSecurityCode(short securityCode);

    public short getMfgId();
    public void setMfgId(short mfgId);

    public short getEquipmentType();
    public void setEquipmentType(short equipmentType);

    public long getEquipmentId();
    public void setEquipmentId(long equipmentId);

    /**
     * The three counts are shorts; nothing in this interface ties them to the number of product,
     * purse or transfer files.
     */
    public short getNumberOfTransfers();
    public void setNumberOfTransfers(short numTransfers);

    public short getNumberOfProducts();
    public void setNumberOfProducts(short numProducts);

    public short getNumberOfPurses();
    public void setNumberOfPurses(short numPurses);
}
