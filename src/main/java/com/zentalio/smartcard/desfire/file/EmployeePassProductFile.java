/*
 * Adds an employee id, a type expiration byte and an add time to the product file fields.
 */
package com.zentalio.smartcard.desfire.file;

public interface EmployeePassProductFile extends ProductFile {

	
    public long getEmployeeId();
    public void setEmployeeId(long employeeId);
    
    public byte getTypeExpiration();
    public void setTypeExpiration(byte typeExpiration);
    
    public short getAddTime();
    public void setAddTime(short addTime);

}
