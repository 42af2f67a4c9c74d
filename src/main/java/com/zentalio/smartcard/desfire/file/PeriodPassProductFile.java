package com.zentalio.smartcard.desfire.file;

/**
 * Product file for a period pass, adding type expiration, add time, a negative flag, pending
 * recharges and a day count to the ProductFile fields.
 */
public interface PeriodPassProductFile extends ProductFile {

	public byte getTypeExpiration();
    public void setTypeExpiration(byte typeExpiration);
    
    public short getAddTime();
    public void setAddTime(short addTime);

    public boolean getIsNegative();
    public void setIsNegative(boolean isNegative);

    public byte getRechargesPending();
    public void setRechargesPending(byte rechargesPending);

    public short getDays();
    public void setDays(short days);
}
