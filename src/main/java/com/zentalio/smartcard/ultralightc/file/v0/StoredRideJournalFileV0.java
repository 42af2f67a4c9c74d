/*
 * Maps one stored ride journal record onto the inherited fileBytes buffer: byte 1 holds the
 * manufacturer ID in its high nibble and the equipment type in its low nibble, bytes 2-3 a signed
 * charge and bytes 4-7 a timestamp. Setters edit the buffer in place, and toByteArray returns its
 * bytes.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.StoredRideJournalFile;

public class StoredRideJournalFileV0 extends JournalFileBaseV0 implements StoredRideJournalFile {

    public StoredRideJournalFileV0() {
        super();
    }

    public StoredRideJournalFileV0(byte[] data) {
        super(data);
    }

    /**
     * Manufacture Id
     * @return byte
     */
    public byte getMfgID() {
        return (byte)((fileBytes.get(1) & 0xF0) >>> 4);
    }

    /**
     * Shifting before masking drops all but the low four bits of val, so 0x13 becomes 0x30 and 3
     * is stored. The equipment type nibble is kept.
     */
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
