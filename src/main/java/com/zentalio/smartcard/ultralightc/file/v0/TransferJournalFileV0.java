/*
 * Maps one transfer journal record onto the inherited fileBytes buffer: byte 1 holds the
 * manufacturer ID in its high nibble and the equipment type in its low nibble, bytes 2-3 a signed
 * charge and bytes 4-7 a timestamp. Setters edit the buffer in place, and toByteArray returns its
 * bytes.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.TransferJournalFile;

public class TransferJournalFileV0 extends JournalFileBaseV0 implements TransferJournalFile {

    public TransferJournalFileV0() {
        super();
    }

    public TransferJournalFileV0(byte[] data) {
        super(data);
    }

    /**
     * Manufacture ID
     * @return byte
     */
    public byte getMfgID() {
        // The mask comes before the unsigned shift, so a stored 0xF5 gives 15 rather than a
        // sign-extended value.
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

    public void setEquipmentType(byte val) {
        byte oldData = (byte)(fileBytes.get(1) & 0xF0);
        byte newData = (byte)(val & 0x0F);
        fileBytes.put(1, (byte)(oldData ^ newData));
    }

    /**
     * Charge
     * @return short
     */
    public short getCharge() {
        // This is a signed read, so a stored 0xFFFF comes back as -1.
        return fileBytes.getShort(2);
    }

    public void setCharge(short val) {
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
