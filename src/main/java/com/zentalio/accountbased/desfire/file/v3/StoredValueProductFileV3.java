/*
 * Stored-value product record built on the version-3 product layout. It adds remaining value at
 * bytes 24–25, a pay-as-you-go period end day at 26–27 and a bonus ride count at byte 28. Byte 29
 * is shared between a negative flag in bit 4 and a pay-as-you-go ride count in bits 0–3, so each
 * setter rewrites only its own bits. The no-argument constructor writes the stored-value type into
 * byte 1, while the byte-array constructor keeps the type already present. toString appends these
 * fields after the common product listing.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.bean.Constants;

public class StoredValueProductFileV3 extends ProductFileBaseV3 implements StoredValueProductFile {

    public StoredValueProductFileV3() {
        super();
        setProductType((short)Constants.ProductType.STORED_VALUE.getProductType());
    }

    public StoredValueProductFileV3(byte[] productFileBytes) {
        super(productFileBytes);
    }

    @Override
    public int getRemainingValue() {
        // Read unsigned as 0..65535; on writing, larger values wrap, so 70000 is stored as 4464.
        return fileBytes.getShort(24) & 0xffff;
    }

    @Override
    public void setRemainingValue(int remainingValue) {
        short remainingValueShort = (short)(remainingValue & 0xffff);
        fileBytes.putShort(24, remainingValueShort);
    }

    public int getPayAsYouGoPeriodEndDay() {
        // Bytes 26–27, read unsigned with the same 0xffff masking.
        return fileBytes.getShort(26) & 0xffff;
    }

    public void setPayAsYouGoPeriodEndDay(int payAsYouGoPeriodEndDay) {
        short payAsYouGoPeriodEndDayShort = (short)(payAsYouGoPeriodEndDay & 0xffff);
        fileBytes.putShort(26, payAsYouGoPeriodEndDayShort);
    }

    public short getBonusRideCount() {
        // Byte 28, read unsigned as 0..255.
        return (short)(fileBytes.get(28) & 0xff);
    }

    public void setBonusRideCount(short bonusRideCount) {
        byte bonusRideCountByte = (byte)(bonusRideCount & 0xff);
        fileBytes.put(28, bonusRideCountByte);
    }

    @Override
    public boolean getIsNegative() {
        byte wholeByte = fileBytes.get(29);
        return (wholeByte & 0x10) == 0x10;
    }

    @Override
    public void setIsNegative(boolean isNegative) {
        // Read-modify-write keeps the ride-count nibble and bits 5–7 of byte 29 unchanged.
        byte wholeByte = fileBytes.get(29);
        if(isNegative) {
            wholeByte |= 0x10;
        } else {
            wholeByte &= 0xef;
        }
        fileBytes.put(29, wholeByte);
    }

    public byte getPayAsYouGoRideCount() {
        byte wholeByte = fileBytes.get(29);
        // The low nibble of byte 29, giving 0..15.
        wholeByte = (byte)(wholeByte & (byte)0x0F);
        return wholeByte;
    }

    public void setPayAsYouGoRideCount(byte payAsYouGoRideCount) {
        byte wholeByte = fileBytes.get(29);
        // Keeps bits 4–7, including the negative flag, and stores only 4 bits of the count, so 18
        // becomes 2.
        wholeByte = (byte)((wholeByte & (byte)0xF0) | (payAsYouGoRideCount & (byte)0x0F));
        fileBytes.put(29, wholeByte);
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += String.format("\tStored Value - Remaining Val: %d\n", getRemainingValue() & 0xffff);
        result += String.format("\tStored Value - Pay As You Go Period End Day: %d\n", getPayAsYouGoPeriodEndDay());
        result += String.format("\tStored Value - Bonus Ride Count: %d\n", getBonusRideCount());
        result += String.format("\tStored Value - IsNegative: %s\n", getIsNegative());
        result += String.format("\tStored Value - Pay As You Go Ride Count: %d\n", getPayAsYouGoRideCount());
        return result;
    }

}
