/*
 * Journal record for a period pass, adding a short charge, a first-use flag, and fare set, type
 * and designator bytes to the JournalFile fields.
 */
package com.zentalio.accountbased.desfire.file;

public interface PeriodPassJournalFile extends JournalFile {
    
    public short getCharge();
    public void setCharge(short charge);
    public boolean getFirstUseFlag();
    public void setFirstUseFlag(boolean flag);
    public byte getFareSet();
    public void setFareSet(byte fareSet);
    public byte getType();
    public void setType(byte type);
    public byte getDesignator();
    public void setDesignator(byte designator);
}
