/*
 * Journal record for a stored-ride product, adding an int charge and balance plus a first-use
 * flag, fare set, type and designator to the JournalFile fields.
 */
package com.zentalio.smartcard.desfire.file;

public interface StoredRideJournalFile extends JournalFile {

    public int getCharge();
    public void setCharge(int charge);
    
    public int getBalance();
    public void setBalance(int balance);
    
    public boolean getFirstUseFlag();
    public void setFirstUseFlag(boolean firstUseFlag);
    
    public byte getFareSet(); 
    public void setFareSet(byte fareSet);
    
    public byte getType(); 
    public void setType(byte type);

    public byte getDesignator();
    public void setDesignator(byte designator);
}
