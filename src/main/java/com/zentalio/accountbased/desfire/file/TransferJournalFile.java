/*
 * Journal record for transfers, adding a short charge, a byte count of transfer trips, a first-use
 * flag, and fare set, type and designator bytes to the JournalFile fields.
 */
package com.zentalio.accountbased.desfire.file;

public interface TransferJournalFile extends JournalFile {
    
    public short getCharge();
    public void setCharge(short charge);
    public byte getTransferTrips();
    public void setTransferTrips(byte numTimes);
    public boolean getFirstUseFlag();
    public void setFirstUseFlag(boolean flag);
    public byte getFareSet();
    public void setFareSet(byte fareSet);
    public byte getType();
    public void setType(byte type);
    public byte getDesignator();
    public void setDesignator(byte designator);
}
