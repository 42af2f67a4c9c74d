/*
 * Declares the card properties file: billing code, agency, designator, type, start and expiry
 * dates, status flags, security code, maintenance value and manufacturer ID. The builder loads it
 * from raw bytes and returns null when the bytes are null.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface CardPropertiesFile extends CardFile {

    void setThirdPartyBillingCode( short thirdPartyBillingCode);
    short getThirdPartyBillingCode();

    short getAgencyID();
    void setAgencyID( short agencyID);

    short getCardDesignator();
    void setCardDesignator(short cardDesignator);

    short getCardType();
    void setCardType(short cardType);

    /**
     * The expiry date is a short while the start date below is an int, so the two dates use
     * different widths.
     */
    short getCardExpirationDate();
    void setCardExpirationDate(short cardExpiration);

    int getCardStartDate();
    void setCardStartDate(int mediaStartDate);

    void setIsCardBadlisted(boolean isCardBadlisted);
    boolean getIsCardBadlisted();

    void setIsCardRegistered(boolean isCardRegistered);
    boolean getIsCardRegistered();

    void setIsCardNegative(boolean isCardNegative);
    boolean getIsCardNegative();

    void setIsAutoRecharge(boolean isAutoRecharge) ;
    boolean getIsAutoRecharge();

    void setSecurityCode(short securityCode);
    short getSecurityCode();

    void setIsTPBLock(boolean isTPBLock);
    boolean getIsTPBLock();

    void setIsTestCard(boolean isTestCard);
    boolean getIsTestCard();

    void setMaintenanceUse(short maintenanceUse);
    short getMaintenanceUse();

    void setMfgId(short mfgId);
    short getMfgId();

}
