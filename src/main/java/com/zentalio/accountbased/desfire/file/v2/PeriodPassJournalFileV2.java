/*
 * Reads and writes a version-2 period pass journal record over the JournalFileBaseV1 buffer.
 * Charge is a signed 16-bit value at byte 12. In byte 16, the fare set mask covers bits 0–4, the
 * first-use check tests bit 4 and the type takes bits 5–7. Byte 17 holds the designator, and the
 * first-use flag can be read, but setting it has no effect.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.PeriodPassJournalFile;
import com.zentalio.accountbased.desfire.file.v1.JournalFileBaseV1;

public class PeriodPassJournalFileV2 extends JournalFileBaseV1 implements PeriodPassJournalFile {
    public PeriodPassJournalFileV2() {
    }

    public PeriodPassJournalFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public short getCharge() {
        // Signed 16-bit read with no widening, so values above 0x7FFF come back negative.
        return fileBytes.getShort(12);
    }

    @Override
    public void setCharge(short charge) {
        fileBytes.putShort(12, charge);
    }

    @Override
    public boolean getFirstUseFlag() {
        return (fileBytes.get(16) & 0x10) == 0x10;
    }

    @Override
    public void setFirstUseFlag(boolean firstUseFlag) {
        // Not writable in this file version.
    }

    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        return (byte) (wholeByte & 0x1F);
    }

    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);

        // Keeps bits 5–7 and stores the low five bits of fareSet.
        wholeByte = (byte) (wholeByte & (byte) 0xE0 | (fareSet & (byte) 0x1F));

        fileBytes.put(16, wholeByte);

    }

    @Override
    public byte getType() {
        // The 0x07 mask discards the sign extension from widening; byte 0xA4 gives type 5.
        return (byte) ((fileBytes.get(16) >>> 5) & (byte) 0x07);
    }

    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(16);

        wholeByte = (byte) (wholeByte & 0x1f | (type & (byte) 0x07) << 5);

        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getDesignator() {
        // Bits 5–7 of byte 17 are masked off on read.
        return (byte) (fileBytes.get(17) & (byte) 0x1f);
    }

    @Override
    public void setDesignator(byte designator) {
        fileBytes.put(17, designator);
    }
}
