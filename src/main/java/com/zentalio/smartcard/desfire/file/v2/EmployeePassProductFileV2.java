/*
 * Adds employee-pass fields to the product record handled by ProductFileBaseV2, reading and
 * writing the inherited fileBytes buffer at fixed offsets. The no-argument constructor tags a new
 * record with the employee-pass product type, and the byte-array constructor wraps card data. Byte
 * 28 is split between a 4-bit type expiration in its high nibble and the top four bits of a 12-bit
 * add time, so both setters keep the other nibble.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.desfire.file.EmployeePassProductFile;

import java.nio.ByteBuffer;

public class EmployeePassProductFileV2 extends ProductFileBaseV2 implements EmployeePassProductFile {

    /**
     * Constructor for template - initialize new file
     */
    public EmployeePassProductFileV2() {
        setProductType((short)Constants.ProductType.EMPLOYEE_PASS.getProductType());
    }

    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public EmployeePassProductFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public long getEmployeeId() {
        return fileBytes.getInt(24) & 0x0ffffffffL;
    }

    @Override
    public void setEmployeeId(long employeeId) {
        int mungedInt = (int) (employeeId & 0xffffffffL);
        fileBytes.putInt(24, mungedInt);
    }

    @Override
    public byte getTypeExpiration() {
        return (byte) (fileBytes.get(28) >>> 4 & 0x0f);
    }

    @Override
    public void setTypeExpiration(byte typeExpiration) {
        byte mungedByte = fileBytes.get(28);
        // The shift leaves the low nibble zero and the byte cast drops higher bits, so only the
        // low four bits of typeExpiration land in the high nibble.
        mungedByte = (byte) ((mungedByte & 0x0f) | (typeExpiration << 4));
        fileBytes.put(28, mungedByte);
    }

    @Override
    public short getAddTime() {
        byte wholeByte = fileBytes.get(28);
        wholeByte &= 0xf;

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(wholeByte);
        bb.put(fileBytes.get(29));

        // The low nibble of byte 28 and byte 29 are joined big-endian, so bytes 0x5A and 0x0C give
        // 0xA0C, that is 2572.
        return bb.getShort(0);
    }

    @Override
    public void setAddTime(short addTime) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(addTime);

        byte wholeByte = fileBytes.get(28);
        wholeByte = (byte) ((wholeByte & 0xf0) | (bb.get(0) & 0x0f));
        fileBytes.put(28, wholeByte);
        fileBytes.put(29, bb.get(1));
    }

    @Override
    public String toString() {
        String out = super.toString();

        out += String.format("\tEmployee Pass - Employee ID: %d\n", getEmployeeId());
        // The masks print the byte and the short as unsigned numbers.
        out += String.format("\tEmployee Pass - Type Exp: %d\n", (getTypeExpiration() & 0x0ff));
        out += String.format("\tEmployee Pass - Add time: %d\n", (getAddTime() & 0xffff));

        return out;
    }
}
