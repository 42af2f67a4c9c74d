/*
 * Reads and writes transfer journal fields in the journal base class's fileBytes buffer. The
 * fields are a signed 16-bit charge at 12 and a transfer-trip byte at 14. Byte 16 packs the fare
 * set (low four bits), a first-use flag (bit 0x10) and a type (top three bits), and the designator
 * is the low five bits of byte 17. Bit-field setters read, mask and write back, so neighbouring
 * fields in the same byte are kept.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.file.TransferJournalFile;
import com.zentalio.smartcard.desfire.file.v1.JournalFileBaseV1;

/**
 * Transfer Journal File
 *
 * Offset   Size  Description
 * 12       2     Charge
 * 14       1     Transfer Trips
 * 16       2     Flags
 */
public class TransferJournalFileV2 extends JournalFileBaseV1 implements TransferJournalFile {

    public TransferJournalFileV2() {
        super();
    }

    public TransferJournalFileV2(byte[] bytes) {
        super(bytes);
    }

    @Override
    public short getCharge() {
        // Returned as a raw signed short with no unsigned mask, so bytes 0xFF 0xFF read as -1.
        return fileBytes.getShort(12);
    }

    @Override
    public void setCharge(short charge) {
        fileBytes.putShort(12, charge);
    }

    @Override
    public byte getTransferTrips() {
        // Returned as a raw signed byte, so a stored 200 reads as -56.
        return fileBytes.get(14);
    }

    @Override
    public void setTransferTrips(byte transferTrips) {
        fileBytes.put(14, transferTrips);
    }

    @Override
    public boolean getFirstUseFlag() {
        byte wholeByte = fileBytes.get(16);
        // The first-use flag is bit 0x10, just above the four fare-set bits.
        if ((wholeByte & (byte)0x10) == (byte)0x10) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setFirstUseFlag(boolean firstUseFlag) {
        byte wholeByte = fileBytes.get(16);

        if (firstUseFlag) {
            wholeByte |= (byte)0x10;
        } else {
            wholeByte &= (byte)0xEF;
        }

        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        // Here the fare set is only four bits, 0..15.
        return (byte)(wholeByte & (byte)0x0F);
    }

    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);
        // Mask 0xF0 keeps the first-use flag and the type while the low nibble is replaced.
        wholeByte = (byte)((wholeByte & (byte)0xF0) | (fareSet & (byte)0x0F));
        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getType() {
        // The byte is sign-extended before the shift, and & 0x07 trims the result to bits 5-7.
        return (byte) ((fileBytes.get(16) >>> 5) & (byte)0x07);
    }

    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(16);
        wholeByte = (byte) ((wholeByte & (byte)0x1F) | ((type & (byte)0x07) << 5));
        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getDesignator() {
        // The designator is the low five bits of byte 17, 0..31.
        return (byte) (fileBytes.get(17) & 0x1F);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = fileBytes.get(17);
        // Keeps the top three bits of byte 17, and any designator bits above the fifth are
        // dropped.
        wholeByte = (byte)((wholeByte & (byte)0xE0) | (designator & (byte)0x1F));
        fileBytes.put(17, wholeByte);
    }
}
