/*
 * Adds period-pass fields to the journal record layout of JournalFileBaseV1, working directly on
 * the inherited fileBytes buffer. Byte 16 packs a 3-bit type in bits 7-5 with a 5-bit fare set
 * below it. Each setter for that byte reads it, replaces only its own bits and writes it back.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.file.PeriodPassJournalFile;
import com.zentalio.smartcard.desfire.file.v1.JournalFileBaseV1;

public class PeriodPassJournalFileV2 extends JournalFileBaseV1 implements PeriodPassJournalFile {

    /**
     * Constructor for template - initialize new file
     */
    public PeriodPassJournalFileV2() {}

    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public PeriodPassJournalFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public short getCharge() {
        // The charge is a signed 16-bit value at bytes 12-13 and is not masked, so 0xFFFF reads as
        // -1.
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
    public void setFirstUseFlag(boolean firstUseFlag) {}

    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);
        return (byte) (wholeByte & 0x1f);
    }

    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & 0xe0) | (fareSet & 0x1f));
        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getType() {
        // With byte 16 at 0xB7, the type is 5 and the fare set is 23.
        return (byte) (fileBytes.get(16) >>> 5 & 0x07);
    }

    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & 0x1f) | ((type & 0x07) << 5));
        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getDesignator() {
        // Only the low five bits are returned, while the setter writes the whole byte.
        return (byte) (fileBytes.get(17) & 0x1f);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = (byte)(designator & 0xff);
        fileBytes.put(17, wholeByte);
    }
}
