package com.zentalio.smartcard.desfire.file;

/**
 * Journal record for a period pass, adding a charge, a first-use flag, fare set, type and
 * designator to the JournalFile fields.
 */
public interface PeriodPassJournalFile extends JournalFile {

    public short getCharge();
    public void setCharge(short charge);
    
    public boolean getFirstUseFlag();
    public void setFirstUseFlag(boolean firstUseFlag);
    
    public byte getFareSet(); 
    public void setFareSet(byte fareSet);
    
    public byte getType(); 
    public void setType(byte type);

    public byte getDesignator();
    public void setDesignator(byte designator);
}
