package com.zentalio.smartcard.desfire.file;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * This class encapsulates the settings of a desfire file.
 * 
 */
public class FileSettings {
	/**
	 * Raw settings bytes as read from the card; the default constructor allocates 32 zeroed bytes.
	 */
	protected ByteBuffer fileBytes;
	
	public FileSettings() {
		this.fileBytes = ByteBuffer.allocate(32);
		for(int i = 0; i < fileBytes.capacity(); i++) {
			fileBytes.put(i, (byte) 0x00);
		}
	}
	
	public FileSettings(byte[] bytes) {
		
		// Seven bytes cover file type, communication settings, access rights and a three-byte
		// size.
		int minFileSettingsSize = 7; // Smallest size for a desfire file settings
		
		if (bytes == null || bytes.length < minFileSettingsSize)
			throw new RuntimeException("Error! bytes are invalid");
		
		// Copy the parameter to our local byte array
		int fileSettingsSize = bytes.length;
		byte[] fileBytes = new byte[fileSettingsSize];
		System.arraycopy(bytes, 0, fileBytes, 0, fileSettingsSize);
		this.fileBytes = ByteBuffer.wrap(fileBytes,0,fileSettingsSize);
	}

	public byte getFileType() {
		// Byte at offset 0
		return fileBytes.get(0);
	}

	public byte getCommunicationSettings() {
		// Byte at offset 1
		return fileBytes.get(1);
	}

	/**
	 * Reading the two access-right bytes at offsets 2 and 3 little-endian gives bytes 0x34 0x12
	 * the value 0x1234.
	 */
	public short getAccessRights() {
		// The ordering of the bytes must be changed from the little endian format
		// they are received in
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
		short accessRights = fileBytes.getShort(2);
		// Byte order is set back to big-endian so other reads on this buffer keep the default
		// order.
		fileBytes.order(ByteOrder.BIG_ENDIAN);
		return accessRights;
	}
	
	/**
	 * @return a byte array of the contents of this file
	 */
	public byte[] toByteArray(){
		byte[] fileBytesCopy =	new byte[fileBytes.capacity()];
		if(fileBytes.hasArray())
			System.arraycopy(fileBytes.array(),0,fileBytesCopy,0,fileBytes.capacity());
		return fileBytesCopy;
	}	
}
