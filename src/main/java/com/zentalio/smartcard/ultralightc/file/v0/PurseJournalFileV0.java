/*
 * Maps one purse journal record onto the inherited fileBytes buffer: a four-byte timestamp at
 * offset 0, a two-byte deduction at 4, and byte 6 split into a low-nibble manufacturer ID and a
 * high-nibble equipment type. Setters edit the buffer in place, and toByteArray returns its bytes.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.PurseJournalFile;

public class PurseJournalFileV0 extends JournalFileBaseV0 implements PurseJournalFile {

    public PurseJournalFileV0() {
        super();
    }

    public PurseJournalFileV0(byte[] data) {
        super(data);
    }

    /**
     * Manufacture ID
     * @return byte
     */
    public byte getMfgID() {
        return (byte)(fileBytes.get(6) & 0x0F);
    }

    /**
     * Keeps the high nibble and replaces the low one; the two parts never overlap, so the XOR acts
     * as an OR. A value of 0x1C stores only 0xC.
     */
    public void setMfgID(byte val) {
        byte oldData = (byte)(fileBytes.get(6) & 0xF0);
        byte newData = (byte)(val & 0x0F);
        fileBytes.put(6, (byte)(oldData ^ newData));
    }


    /**
     * Equipment Type ID
     * @return byte
     */
    public byte getEquipmentType() {
        return (byte)((fileBytes.get(6) & 0xF0) >>> 4);
    }

    public void setEquipmentType(byte val) {
        byte oldData = (byte)(fileBytes.get(6) & 0x0F);
        byte newData = (byte)((val & 0x0F) << 4);
        fileBytes.put(6, (byte)(oldData ^ newData));
    }

    /**
     * Deduction
     * @return short
     */
    public short getDeduction() {
        return fileBytes.getShort(4);
    }

    public void setDeduction(short val) {
        fileBytes.putShort(4, val);
    }

    /**
     * Timestamp
     * @return int
     */
    public int getTimestamp() {
        return fileBytes.getInt(0);
    }

    public void setTimestamp(int val) {
        fileBytes.putInt(0, val);
    }

    /**
     * Return a byte array of this file
     * @return byte[]
     */
    public byte[] toByteArray() {
        return fileBytes.array();
    }
}
