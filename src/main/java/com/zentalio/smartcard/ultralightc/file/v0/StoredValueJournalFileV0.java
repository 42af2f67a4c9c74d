/*
 * Maps one stored value journal record onto the inherited fileBytes buffer: byte 1 holds the
 * manufacturer ID in its high nibble and the equipment type in its low nibble, bytes 2-3 the
 * deduction and bytes 4-7 a timestamp. Setters edit the buffer in place, and toByteArray returns
 * its bytes.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.StoredValueJournalFile;

public class StoredValueJournalFileV0 extends JournalFileBaseV0 implements StoredValueJournalFile {

    public StoredValueJournalFileV0() {
        super();
    }

    public StoredValueJournalFileV0(byte[] data) {
        super(data);
    }

    /**
     * Manufacture ID
     * @return byte
     */
    public byte getMfgID() {
        return (byte)((fileBytes.get(1) & 0xF0) >>> 4);
    }

    public void setMfgID(byte val) {
        byte oldData = (byte)(fileBytes.get(1) & 0x0F);
        byte newData = (byte)((val << 4) & 0xF0);
        fileBytes.put(1, (byte)(oldData ^ newData));
    }

    /**
     * Equipment Type ID
     * @return byte
     */
    public byte getEquipmentType() {
        return (byte)(fileBytes.get(1) & 0x0F);
    }

    /**
     * Keeps the manufacturer nibble; a val above 15 loses its high bits, so 0x1A stores 0xA.
     */
    public void setEquipmentType(byte val) {
        byte oldData = (byte)(fileBytes.get(1) & 0xF0);
        byte newData = (byte)(val & 0x0F);
        fileBytes.put(1, (byte)(oldData ^ newData));
    }

    /**
     * Deduction
     * @return short
     */
    public short getDeduction() {
        // Read as a signed short, so stored values of 0x8000 and above come back negative.
        return fileBytes.getShort(2);
    }

    public void setDeduction(short val) {
        fileBytes.putShort(2, val);
    }

    /**
     * Timestamp
     * @return int
     */
    public int getTimestamp() {
        return fileBytes.getInt(4);
    }

    public void setTimestamp(int val) {
        fileBytes.putInt(4, val);
    }

    /**
     * Return a byte array of this file
     * @return byte[]
     */
    public byte[] toByteArray() {
        return fileBytes.array();
    }
}
