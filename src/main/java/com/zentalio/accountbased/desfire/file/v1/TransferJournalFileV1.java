/*
 * Reads and writes the fields of a version-1 transfer journal record directly in the fileBytes
 * buffer inherited from JournalFileBaseV1, at fixed offsets. Byte 16 holds a flag in bit 4 and a
 * 4-bit fare set in bits 0–3, and byte 17 packs a 3-bit type above a 5-bit designator. Each setter
 * for these packed fields reads the byte, replaces only its own bits and writes the byte back, so
 * they can be set in any order.
 */
package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.TransferJournalFile;

public class TransferJournalFileV1 extends JournalFileBaseV1 implements TransferJournalFile {
    public TransferJournalFileV1() {
    }

    public TransferJournalFileV1(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public short getCharge() {
        // Signed 16-bit read of bytes 12–13 in the buffer's current byte order, with no unsigned
        // widening, so values above 0x7FFF come back negative.
        return fileBytes.getShort(12);
    }

    @Override
    public void setCharge(short charge) {
        fileBytes.putShort(12, charge);
    }

    @Override
    public byte getTransferTrips() {
        return fileBytes.get(14);
    }

    @Override
    public void setTransferTrips(byte transferTrips) {
        fileBytes.put(14, transferTrips);
    }

    @Override
    public boolean getFirstUseFlag() {
        return (fileBytes.get(16) & 0x10) == 0x10;
    }

    @Override
    public void setFirstUseFlag(boolean firstUseFlag) {
        byte wholeByte = fileBytes.get(16);

        if (firstUseFlag) {
            wholeByte |= 0x10;
        } else {
            // 0xEF clears only bit 4, leaving the fare set and the upper three bits as they were.
            wholeByte &= 0xEF;
        }

        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        return (byte) (wholeByte & 0x0F);
    }

    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);

        // Keeps the high nibble and puts the low four bits of fareSet under it; byte 0xA7 with
        // fareSet 5 becomes 0xA5, and fareSet 0x15 would also give 0xA5.
        wholeByte = (byte) (wholeByte & (byte) 0xF0 | (fareSet & (byte) 0x0F));

        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getType() {
        // The byte is sign-extended when widened before the shift, but the 0x07 mask keeps only
        // original bits 5–7; byte 0xC3 gives type 6.
        return (byte) ((fileBytes.get(17) >>> 5) & (byte) 0x07);
    }

    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(17);

        wholeByte = (byte) (wholeByte & 0x1f | (type & (byte) 0x07) << 5);

        fileBytes.put(17, wholeByte);
    }

    @Override
    public byte getDesignator() {
        return (byte) (fileBytes.get(17) & (byte) 0x1F);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = fileBytes.get(17);

        // Keeps the type in bits 5–7 and stores the low five bits of designator; byte 0xC3 with
        // designator 9 becomes 0xC9.
        wholeByte = (byte) (wholeByte & (byte) 0xE0 | designator & (byte) 0x1F);

        fileBytes.put(17, wholeByte);
    }
}
