package com.zentalio.smartcard.desfire.file;

/**
 * Journal record for a transfer, adding a short charge, a transfer trip count, a first-use flag,
 * fare set, type and designator to the JournalFile fields.
 */
public interface TransferJournalFile extends JournalFile {

    public short getCharge();
    public void setCharge(short charge);
    
    public byte getTransferTrips();
    public void setTransferTrips(byte transferTrips);
    
    public boolean getFirstUseFlag();
    public void setFirstUseFlag(boolean firstUseFlag);
    
    public byte getFareSet(); 
    public void setFareSet(byte fareSet);
    
    public byte getType(); 
    public void setType(byte type);

    public byte getDesignator();
    public void setDesignator(byte designator);
}
