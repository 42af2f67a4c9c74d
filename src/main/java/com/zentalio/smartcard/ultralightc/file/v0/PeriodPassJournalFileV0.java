package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.PeriodPassJournalFile;

/**
 * Byte   7  6  5  4  3  2  1  0     purpose
 * [0]    x  x  x  x  x  x  x  x   Xaction Type
 * [1]    x  x  x  x  x  x  x  x   mfgID,equipment type
 * [2-3]  x  x  x  x  x  x  x  x   charge
 * [4-7]  x  x  x  x  x  x  x  x   time stamp
 */
public class PeriodPassJournalFileV0 extends JournalFileBaseV0 implements PeriodPassJournalFile {

    public PeriodPassJournalFileV0() {
        super();
    }

    public PeriodPassJournalFileV0(byte[] data) {
        super(data);
    }

    // mfg id (4-bit)
    public byte getMfgID() {
        return (byte)((fileBytes.get(1) & 0b11110000) >>> 4);
    }

    public void setMfgID(byte mfgID) {
        byte oldData = (byte)(fileBytes.get(1) & 0b00001111);
        // Casting to byte after the shift drops the high bits, so only the low 4 bits of mfgID
        // remain.
        byte newData = (byte)((byte)(mfgID << 4) & 0b11110000);

        // XOR works like OR here because the two masks never overlap.
        fileBytes.put(1, (byte)(oldData ^ newData));
    }

    // equipment type (4-bit)
    public byte getEquipmentType() {
        return (byte)(fileBytes.get(1) & 0b00001111);
    }

    public void setEquipmentType(byte equipmentType) {
        byte oldData = (byte)(fileBytes.get(1) & 0b11110000);
        byte newData = (byte)(equipmentType & 0b00001111);
        fileBytes.put(1, (byte)(oldData ^ newData));
    }

    // Charge (Uint16)
    public short getCharge() {
        // The Uint16 charge comes back signed; above 32767 it reads negative.
        return fileBytes.getShort(2);
    }

    public void setCharge(short charge) {
        fileBytes.putShort(2, charge);
    }

    // Charge timestamp (Uint32)
    public int getTimestamp() {
        // The timestamp is read big-endian from bytes 4-7.
        return fileBytes.getInt(4);
    }

    public void setTimestamp(int timestamp) {
        fileBytes.putInt(4, timestamp);
    }

    @Override
    public byte[] toByteArray() { return fileBytes.array(); }

}
