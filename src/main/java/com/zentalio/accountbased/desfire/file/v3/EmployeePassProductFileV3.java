/*
 * Adds employee-pass fields to the shared product layout. These are an unsigned 32-bit employee ID
 * at offset 24 and, packed into bytes 28 and 29, a four-bit expiration type above a 12-bit add
 * time. The no-argument constructor stamps the employee pass product type, while parsed bytes keep
 * their own.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.EmployeePassProductFile;
import com.zentalio.smartcard.bean.Constants;

import java.nio.ByteBuffer;

public class EmployeePassProductFileV3 extends ProductFileBaseV3 implements EmployeePassProductFile
{

    public EmployeePassProductFileV3()
    {
        super();
        setProductType((short) Constants.ProductType.EMPLOYEE_PASS.getProductType());
    }

    public EmployeePassProductFileV3(byte[] fileBytes)
    {
        super(fileBytes);
    }

    public long getEmployeeId()
    {
        return fileBytes.getInt(24) & 0xFFFFFFFFL;
    }

    public void setEmployeeId(long employeeId)
    {
        int employeeIdInt = (int) (employeeId & 0xFFFFFFFFL);
        fileBytes.putInt(24, employeeIdInt);
    }

    /**
     * The expiration type is the high nibble of byte 28, shifted down to a value from 0 to 15.
     */
    public byte getTypeExpiration()
    {
        return (byte) ((fileBytes.get(28) >>> 4) & 0x0F);
    }
    
    public void setTypeExpiration(byte typeExpiration)
    {
        byte wholeByte = fileBytes.get(28);
        // The low nibble of byte 28, which belongs to the add time, is kept.
        wholeByte = (byte) ((wholeByte & 0x0F) | ((typeExpiration) << 4));
        fileBytes.put(28, wholeByte);
    }

    /**
     * The low nibble of byte 28 forms bits 8 to 11 and byte 29 forms bits 0 to 7, so 0x3A followed
     * by 0x5C gives 0x0A5C.
     */
    public short getAddTime()
    {
        byte wholeByte = fileBytes.get(28);
        wholeByte &= 0x0F;

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(29));

        return byteBuffer.getShort(0);
    }

    /**
     * Writes bits 8 to 11 into the low nibble of byte 28, beside the expiration type, and writes
     * the low byte into byte 29. Higher bits are discarded.
     */
    public void setAddTime(short addTime)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(addTime);

        byte wholeByte = fileBytes.get(28);
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));
        fileBytes.put(28, wholeByte);
        fileBytes.put(29, byteBuffer.get(1));
    }

    public String toString()
    {
        String result = super.toString();
        result += String.format("\tEmployee Pass - Employee ID: %d\n", getEmployeeId());
        result += String.format("\tEmployee Pass - Type Exp: %d\n", getTypeExpiration() & 0xFF);
        result += String.format("\tEmployee Pass - Add time: %d\n", getAddTime() & 0xFFFF);

        return result;
    }

}
