/*
 * Reads and writes the fields of a stored-value journal record at fixed offsets in the shared
 * fileBytes buffer held by the journal base class. The fields are an unsigned 16-bit deduction at
 * 12, an unsigned 16-bit balance at 14, a packed flag byte at 16 and a designator byte at 17. Each
 * flag-byte setter reads the current byte, changes only the bits in its own mask and writes the
 * byte back.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.file.StoredValueJournalFile;
import com.zentalio.smartcard.desfire.file.v1.JournalFileBaseV1;

/**
 * Stored Value Journal File
 *
 * Offset   Size  Description
 * 12       2     Deduction
 * 14       2     Remaining value
 * 16       2     Flags
 */
public class StoredValueJournalFileV2 extends JournalFileBaseV1 implements StoredValueJournalFile {

    public StoredValueJournalFileV2() {
        super();
    }

    public StoredValueJournalFileV2(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getDeduction() {
        // getShort yields a signed value, and masking with 0xFFFF reads it as unsigned 0..65535.
        // For example, bytes 0xFF 0xFE give -2, which becomes 65534.
        return (int)(fileBytes.getShort(12)) & 0xFFFF;
    }

    @Override
    public void setDeduction(int deduction) {
        // Values outside 0..65535 wrap rather than fail: 70000 & 0xFFFF stores 4464.
        short deductionShort = (short)(deduction & 0xFFFF);
        fileBytes.putShort(12, deductionShort);
    }

    @Override
    public int getBalance() {
        return (int)fileBytes.getShort(14) & 0xFFFF;
    }

    @Override
    public void setBalance(int balance) {
        short balanceShort = (short)(balance & 0xFFFF);
        fileBytes.putShort(14, balanceShort);
    }

    @Override
    public boolean getFirstUseFlag() {
        byte wholeByte = fileBytes.get(16);
        // The first-use flag is bit 0x10 of byte 16.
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
            // 0xEF clears only bit 0x10 and keeps the other seven bits of the flag byte.
            wholeByte &= (byte)0xEF;
        }

        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        // The fare set is the low five bits of byte 16.
        return (byte)(wholeByte & (byte)0x1F);
    }

    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);
        // Keeps the top three bits (the type field) and replaces the low five. Any higher bits of
        // fareSet are dropped.
        wholeByte = (byte)((wholeByte & (byte)0xE0) | (fareSet & (byte)0x1F));
        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getType() {
        // The byte is sign-extended to int before >>> 5, so the & 0x07 is what limits the result
        // to bits 5-7. For example, 0xE5 gives 7.
        return (byte) ((fileBytes.get(16) >>> 5) & (byte)0x07);
    }

    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(16);
        // A type of 3 becomes 0x60 in the top three bits, and the low five bits of the byte are
        // kept.
        wholeByte = (byte) ((wholeByte & (byte)0x1F) | ((type & (byte)0x07) << 5));
        fileBytes.put(16, wholeByte);
    }

    @Override
    public byte getDesignator() {
        return (byte) (fileBytes.get(17) & 0xFF);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = (byte)(designator & 0xFF);
        fileBytes.put(17, wholeByte);
    }
}
