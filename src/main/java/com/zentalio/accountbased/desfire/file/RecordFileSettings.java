/*
 * Reads record-file settings as three 3-byte little-endian values, assembled by hand from offsets
 * 4, 7 and 10: record size, maximum records and current record count.
 */
package com.zentalio.accountbased.desfire.file;

public class RecordFileSettings extends FileSettings {

    /**
     * The implicit super() gives a 32-byte zeroed buffer, so all three getters return 0.
     */
    public RecordFileSettings() {
    }

    public RecordFileSettings(byte[] bytes) {
        super(bytes);
    }

    // Each value below is a 3-byte little-endian field
    public int getRecordSize() {
        int value = 0;

        // Masking with 0xff stops sign extension. For example, bytes 0x20 0x00 0x00 give 32, and
        // 0xff 0xff 0xff give 16777215 rather than a negative number.
        value |= fileBytes.get(4) & 0xff;
        value |= (fileBytes.get(5) & 0xff) << 8;
        value |= (fileBytes.get(6) & 0xff) << 16;

        return value;
    }

    public int getMaxRecords() {
        int value = 0;

        value |= fileBytes.get(7) & 0xff;
        value |= (fileBytes.get(8) & 0xff) << 8;
        value |= (fileBytes.get(9) & 0xff) << 16;

        return value;
    }

    public int getCurrentRecords() {
        int value = 0;

        value |= fileBytes.get(10) & 0xff;
        value |= (fileBytes.get(11) & 0xff) << 8;
        value |= (fileBytes.get(12) & 0xff) << 16;

        return value;
    }

}
