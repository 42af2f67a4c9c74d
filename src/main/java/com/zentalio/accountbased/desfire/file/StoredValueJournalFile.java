/*
 * Journal record for stored value, adding an int deduction, an int balance, a first-use flag, and
 * fare set, type and designator bytes to the JournalFile fields.
 */
package com.zentalio.accountbased.desfire.file;

public interface StoredValueJournalFile extends JournalFile {
    
    public int getDeduction();
    public void setDeduction(int deduction);
    public int getBalance();
    public void setBalance(int balance);
    public boolean getFirstUseFlag();
    public void setFirstUseFlag(boolean flag);
    public byte getFareSet();
    public void setFareSet(byte fareSet);
    public byte getType();
    public void setType(byte type);
    public byte getDesignator();
    public void setDesignator(byte designator);
}
