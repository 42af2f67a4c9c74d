/*
 * Journal record for autoloads, adding a range flag, pending periods, a fulfil return code, a load
 * sequence number, a package id, and int values before and after the autoload to the shared
 * JournalFile fields.
 */
package com.zentalio.accountbased.desfire.file;

public interface AutoLoadJournalFile extends JournalFile {

    public boolean getRangeFlag();
    public void setRangeFlag(boolean rangeFlag);

    public byte getPendingPeriods();
    public void setPendingPeriods(byte pendingPeriods);

    public byte getFulfillReturnCode();
    public void setFulfillReturnCode(byte fulfillReturnCode);

    public short getLoadSequenceNumber();
    public void setLoadSequenceNumber(short loadSeqNo);

    public long getPkgID();
    public void setPkgID(long pkgId);

    public int getBeforeAutoload();
    
    public int getAfterAutoload();
    
    public void setBeforeAutoload(int beforeReloadSv);
    public void setAfterAutoload(int afterReloadSv);
}
