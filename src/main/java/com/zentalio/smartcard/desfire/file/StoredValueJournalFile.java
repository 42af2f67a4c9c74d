package com.zentalio.smartcard.desfire.file;

/**
 * Journal record for stored value, adding an int deduction and balance plus a first-use flag, fare
 * set, type and designator to the JournalFile fields.
 */
public interface StoredValueJournalFile extends JournalFile {

    public int getDeduction();
    public void setDeduction(int deduction);
    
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
