package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.EmployeePassProductFile;

import java.nio.ByteBuffer;

/**
 * Employee Pass Product File
 * <p>
 * Offset   Size  Description
 * 24       4     Employee ID number
 * 28       1     Type expiration [4 msb's], Add time [4 lsb's]
 * 29       1     Add time [last byte]
 */
public class EmployeePassProductFileV3 extends ProductFileBaseV3 implements EmployeePassProductFile {

    public EmployeePassProductFileV3() {
        super();
        setProductType((short) (Constants.ProductType.EMPLOYEE_PASS.getProductType()));
    }

    public EmployeePassProductFileV3(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public long getEmployeeId() {
        // Unsigned 32-bit employee ID widened to long.
        return (long) (fileBytes.getInt(24)) & 0xFFFFFFFFL;
    }

    @Override
    public void setEmployeeId(long employeeId) {
        int employeeIdInt = (int) (employeeId & 0xFFFFFFFFL);
        fileBytes.putInt(24, employeeIdInt);
    }

    @Override
    public byte getTypeExpiration() {
        // The type expiration is the upper nibble of byte 28, from 0 to 15.
        return (byte) ((fileBytes.get(28) >>> 4) & 0xF);
    }

    @Override
    public void setTypeExpiration(byte typeExpiration) {
        //Bits 1-4
        byte wholeByte = fileBytes.get(28);
        // The caller must pass 0 to 15; the low nibble holding the add-time bits is kept.
        wholeByte = (byte) ((wholeByte & 0xF) | (typeExpiration << 4));
        fileBytes.put(28, wholeByte);
    }

    @Override
    public short getAddTime() {
        //Get last 4 bits of byte 28
        byte wholeByte = fileBytes.get(28);
        // The add time is 12 bits: the low nibble of byte 28 followed by byte 29, giving 0 to
        // 4095.
        wholeByte &= 0xF;

        //Get Next byte
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(29));
        return byteBuffer.getShort(0);
    }

    @Override
    public void setAddTime(short addTime) {
        //Get byte array of add time
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(addTime);

        //Set last 4 bits of 28th byte to have last 4 bits from add time's 1st byte
        byte wholeByte = fileBytes.get(28);
        // The upper nibble of byte 28 is kept, and bits 12 to 15 of the add time are dropped.
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0xF));
        fileBytes.put(28, wholeByte);

        //Set 29th byte to be the 2nd byte
        fileBytes.put(29, byteBuffer.get(1));
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += String.format("\tEmployee Pass - Employee ID: %d\n", getEmployeeId());
        result += String.format("\tEmployee Pass - Type Exp: %d\n", getTypeExpiration() & 0xFF);
        result += String.format("\tEmployee Pass - Add time: %d\n", getAddTime() & 0xFFFF);
        return result;
    }
}
