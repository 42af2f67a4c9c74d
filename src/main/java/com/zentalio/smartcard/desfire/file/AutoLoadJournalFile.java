/*
 * Adds autoload fields to the journal record contract: a range flag, pending periods, a fulfill
 * return code, a load sequence number, a package id, and the balances before and after the
 * autoload.
 */
package com.zentalio.smartcard.desfire.file;

public interface AutoLoadJournalFile extends JournalFile {

	public boolean getRangeFlag();
	public void setRangeFlag(boolean bool);

    public byte getPendingPeriods();
    public void setPendingPeriods(byte pendingPeriods);
    
    public byte getFulfillReturnCode();
    public void setFulfillReturnCode(byte fulfillReturnCode);
    
    public short getLoadSequenceNumber();
    public void setLoadSequenceNumber(short loadSequenceNumber);
    
    public long getPkgID();
    public void setPkgID(long pkgID);
    
    public int getBeforeAutoload();
    public int getAfterAutoload();
    
    public void setBeforeAutoload(int balance);
	public void setAfterAutoload(int balance);
}
