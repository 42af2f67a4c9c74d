package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.AutoLoadJournalFile;

/**
 * Byte   7  6  5  4  3  2  1  0   purpose
 * [0]    x  x  x  x  x  x  x  x   Xaction Type
 * [1]    x  x  x  x  x  x  x  x   pkg product id
 * [2]    x  x  x  x  x  x  x  x   range flag | PP | Return Code
 * [3]    x  x  x  x  x  x  x  x   Load Sequence Number
 * [4-7]  x  x  x  x  x  x  x  x   Timestamp
 */
public class AutoLoadJournalFileV0 extends JournalFileBaseV0 implements AutoLoadJournalFile {

    public AutoLoadJournalFileV0() {
        super();
    }

    public AutoLoadJournalFileV0(byte[] data) {
        super(data);
    }

    // Package Product ID
    public short getPkg_product_id() {
        // Masking with 0xFF reads the byte as unsigned, 0 to 255, rather than sign-extended.
        return (short)(fileBytes.get(1) & 0xFF);
    }

    public void setPkg_product_id(short pkg_product_id) {
        fileBytes.put(1, (byte) pkg_product_id);
    }

    //Range Flag (P)
    public boolean getRange_flag() {
        // Byte 2 is shared by the range flag (bit 7), pending periods and the return code, so
        // every setter here keeps the other bits.
        short checkByte = (short)(byte)(fileBytes.get(2) & 0b10000000);
        // Both sides are the sign-extended value -128, so the comparison holds exactly when bit 7
        // is set.
        if (checkByte == (byte) 0b10000000) {
            return true;
        }
        return false;
    }

    public void setRange_flag(boolean range_flag) {
        short newData = 0;
        if (range_flag) {
            // (byte)0x80 widens to -128; the final cast to byte in the put drops the extra high
            // bits.
            newData = (byte)(0b10000000);
        }
        short oldData = (short)(byte)(fileBytes.get(2) & 0b01111111);
        fileBytes.put(2,(byte)(oldData | newData));
    }

    //Pending Loads (PP)
    public short getPending_periods() {
        // The mask takes bits 4-6 only; bit 7 belongs to the range flag. For example 0xB5 gives 3.
        return (short) (byte)((fileBytes.get(2) & 0b01110000) >>> 4);
    }

    public void setPending_periods(short pending_periods) {
        short oldData = (short) (byte)(fileBytes.get(2) & 0b10001111);
        // Only the low 3 bits are kept, so 9 is stored as 1.
        short newData = (short)(byte)((pending_periods & 7) << 4);
        fileBytes.put(2, (byte)(oldData | newData));
    }

    //Return Code
    public short getAutoload_return_code() {
        // The low nibble gives 0 to 15, never negative.
        return (short) (byte)(fileBytes.get(2) & 0b00001111);
    }

    public void setAutoload_return_code(short autoload_return_code) {
        short oldData = (short) (byte)(fileBytes.get(2) & 0b11110000);
        short newData = (short) (byte)(autoload_return_code & 0b00001111);
        fileBytes.put(2, (byte) (oldData | newData));
    }

    //Load Sequence Number
    public short getLoad_sequence_number() {
        // The byte is sign-extended, so stored values 128 to 255 come back as -128 to -1,
        // unlike the masked reads elsewhere.
        return fileBytes.get(3);
    }

    public void setLoad_sequence_number(short load_sequence_number) {
        fileBytes.put(3, (byte) load_sequence_number);
    }

    //Timestamp (epoch seconds Uint32)
    public int getTimestamp() {
        return fileBytes.getInt(4);
    }

    public void setTimestamp(int timestamp) {
        fileBytes.putInt(4, timestamp);
    }

    @Override
    public byte[] toByteArray() {
        // This returns the backing array itself, so later setter calls change bytes the caller
        // already holds.
        return fileBytes.array();
    }

}
