package com.zentalio.smartcard.desfire.file;

/**
 * Common contract for a card file: its type, size, version, raw bytes and CRC.
 */
public interface CardFile {
	public int getFileType();

	public int getFileSize();

	public byte getFileVersion();

	public byte[] toByteArray();
	
	public short getCRC();
	public void setCRC(short crc);
}
