/*
 * Adds the employee pass fields to a version-2 product record. A 32-bit employee ID sits at bytes
 * 24–27. A 4-bit expiration type takes the high nibble of byte 28 and shares that byte with the
 * top of a 12-bit add time, whose low byte is byte 29. The no-argument constructor tags a new
 * record as an employee pass, and toString appends these fields to the base description.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.EmployeePassProductFile;
import com.zentalio.smartcard.bean.Constants;

import java.nio.ByteBuffer;

public class EmployeePassProductFileV2 extends ProductFileBaseV2 implements EmployeePassProductFile {
    public EmployeePassProductFileV2() {
        this.setProductType((short) Constants.ProductType.EMPLOYEE_PASS.getProductType());
    }

    public EmployeePassProductFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public long getEmployeeId() {
        // Widened to an unsigned long, so the full 32-bit range reads as non-negative.
        return (fileBytes.getInt(24) & 0xFFFFFFFFL);
    }

    @Override
    public void setEmployeeId(long employeeID) {
        int employeeIdInt = (int) (employeeID & 0xFFFFFFFFL);
        fileBytes.putInt(24, employeeIdInt);
    }

    @Override
    public byte getTypeExpiration() {
        // The 0x0F mask after the shift drops the sign-extended bits, so the result is 0 to 15.
        return (byte) ((fileBytes.get(28) >>> 4) & (byte) 0x0F);
    }

    @Override
    public void setTypeExpiration(byte typeExpiration) {
        byte wholeByte = fileBytes.get(28);

        wholeByte = (byte) (wholeByte & 0x0F | typeExpiration << 4);

        fileBytes.put(28, wholeByte);
    }


    @Override
    public short getAddTime() {
        byte wholeByte = fileBytes.get(28);
        // Add time joins the low nibble of byte 28 with byte 29 big-endian, giving 0 to 4095;
        // bytes 0x3B and 0x20 give 0x0B20, which is 2848.
        byte addTimeByte = (byte) (wholeByte & (byte) 0x0F);

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(addTimeByte);
        buffer.put(fileBytes.get(29));

        return buffer.getShort(0);
    }

    @Override
    public void setAddTime(short addTime) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(addTime);

        byte wholeByte = fileBytes.get(28);

        // Keeps the expiration type in the high nibble and stores only the low nibble of the upper
        // byte, so add times above 4095 lose their top bits.
        wholeByte = (byte) (wholeByte & 0xF0 | (buffer.get(0) & (byte) 0x0F));

        fileBytes.put(28, wholeByte);
        fileBytes.put(29, buffer.get(1));
    }

    @Override
    public String toString() {
        String result = super.toString();
        // The getter values are masked again here so they print as unsigned numbers.
        result += String.format("\tEmployee Pass - Employee ID: %d\n", this.getEmployeeId());
        result += String.format("\tEmployee Pass - Type Exp: %d\n", (this.getTypeExpiration() & 0xFF));
        result += String.format("\tEmployee Pass - Add time: %d\n", (this.getAddTime() & 0xFFFF));

        return result;
    }
}
