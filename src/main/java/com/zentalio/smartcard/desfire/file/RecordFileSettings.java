/*
 * Reads the record size, maximum record count and current record count from a record file's
 * settings bytes. Each value is a 3-byte little-endian number at a fixed offset.
 */
package com.zentalio.smartcard.desfire.file;

public class RecordFileSettings extends FileSettings {
	public RecordFileSettings() {
		super();
	}
	
	public RecordFileSettings(byte[] bytes) {
		super(bytes);
	}
	
	// Getter methods
	/**
	 * @return the Record Size from the fileSettings
	 */
	public int getRecordSize() {
		int recordSize = 0;
		// Byte 4 is the low byte and byte 6 the high byte. Masking after each shift removes sign
		// extension, so bytes 0xFF, 0x01, 0x00 give 0x1FF, which is 511, not a negative number.
		recordSize = recordSize | (fileBytes.get(4) & 0x000000ff);
	    recordSize = recordSize | ((fileBytes.get(5) << 8) & 0x0000ff00);
	    recordSize = recordSize | ((fileBytes.get(6) << 16) & 0x00ff0000);
	    return recordSize;
	}

	/**
	 * @return the Maximum Records from the fileSettings
	 */
	public int getMaxRecords() {
		int maxRecords = 0;
		// Same 24-bit little-endian layout as the record size, but read at offsets 7 to 9.
		maxRecords = maxRecords | (fileBytes.get(7) & 0x000000ff);
		maxRecords = maxRecords | ((fileBytes.get(8) << 8)  & 0x0000ff00);
		maxRecords = maxRecords | ((fileBytes.get(9) << 16) & 0x00ff0000);
	    return maxRecords;
	}

	/**
	 * @return the Current Records from the fileSettings
	 */
	public int getCurrentRecords() {
		// Offsets 10 to 12. The no-argument constructor zeroes 32 bytes, so all three getters then
		// return 0. A byte array shorter than 13 makes this read throw IndexOutOfBoundsException.
		int currentRecords = 0;
		currentRecords = currentRecords | (fileBytes.get(10) & 0x000000ff);
		currentRecords = currentRecords | ((fileBytes.get(11) << 8) & 0x0000ff00);
		currentRecords = currentRecords | ((fileBytes.get(12) << 16) & 0x00ff0000);
	    return currentRecords;
	}
}
