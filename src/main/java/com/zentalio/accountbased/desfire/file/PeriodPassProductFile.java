/*
 * Period pass product record, adding an expiration type, an add-time value, a negative flag, a
 * pending recharge count and a number of days to ProductFile.
 */
package com.zentalio.accountbased.desfire.file;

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
