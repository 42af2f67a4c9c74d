/*
 * Employee pass product record, adding an employee id, an expiration type byte and an add-time
 * value to the ProductFile fields.
 */
package com.zentalio.accountbased.desfire.file;

public interface EmployeePassProductFile extends ProductFile {

    public long getEmployeeId();
    public void setEmployeeId(long employeeId);

    public byte getTypeExpiration();
    public void setTypeExpiration(byte typeExpiration);

    public short getAddTime();
    public void setAddTime(short addTime);
}
