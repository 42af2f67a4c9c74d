package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.ultralightc.file.CommonJournalFile;

/**
 * Byte   7  6  5  4  3  2  1  0   purpose
 * [0]    x  x  x  x  x  x  x  x   Xaction Type
 * [1-3]  x  x  x  x  x  x  x  x   Unused_
 * [4-7]  x  x  x  x  x  x  x  x   Timestamp
 */
public class CommonJournalFileV0 extends JournalFileBaseV0 implements CommonJournalFile {

    public CommonJournalFileV0() {
        super();
    }

    public CommonJournalFileV0(byte[] data) {
        super(data);
    }

    @Override
    public byte[] toByteArray() {
        return fileBytes.array();
    }

    //Timestamp (epoch seconds Uint32)
    public int getTimestamp() {
        // The timestamp is epoch seconds read big-endian from bytes 4-7; values at or above 2^31
        // appear negative.
        return fileBytes.getInt(4);
    }

    public void setTimestamp(int timestamp) {
        fileBytes.putInt(4, timestamp);
    }

}
