package com.zentalio.smartcard.desfire.file;

import java.nio.ByteBuffer;

/**
 * Holds a file image in a ByteBuffer whose capacity equals getFileSize().
 */
public abstract class FileBase implements CardFile {
	protected ByteBuffer fileBytes;
	protected FileSettings fileSettings;

	public FileBase() {
		// getFileSize() is called from the constructor, so subclasses must answer it before their
		// own fields are set.
		fileBytes = ByteBuffer.allocate(getFileSize());
		
		// Ensure all the file data is initialized to 0x00
		for (int i = 0; i < fileBytes.capacity(); i++) {
			fileBytes.put(i, (byte) 0x00);
		}
		
		// An empty file has no byte 0, so the version is only written when capacity is at least
		// one.
		if (fileBytes.capacity() > 0)
			setFileVersion(getFileVersion());
	}

	public FileBase(byte[] bytes) {
		super();
		// Input longer than the file size is allowed; the extra bytes are dropped.
		int fileSize = getFileSize();
		// A null or short array throws RuntimeException instead of reading past its end.
		if (bytes == null || bytes.length < fileSize)
			throw new RuntimeException("Error! bytes are invalid");

		// Copy the parameter to our local byte array
		byte[] fileBytes = new byte[fileSize];
		System.arraycopy(bytes, 0, fileBytes, 0, fileSize);
		this.fileBytes = ByteBuffer.wrap(fileBytes, 0, fileSize);
	}

	@Override
	public abstract int getFileType();


	/**
	 * @return the file size
	 */
	@Override
	public abstract int getFileSize();

	/**
	 * Get the file version
	 * 
	 * @return the current file version
	 */
	@Override
	public abstract byte getFileVersion();

	/**
	 * Set the file version
	 * 
	 * @param fileVersion
	 */
	private void setFileVersion(byte fileVersion) {
		// The version byte always sits at offset 0 of the image.
		fileBytes.put(0, fileVersion);		
	}

	@Override
	public abstract short getCRC();
	
	@Override
	public abstract void setCRC(short crc);

	/**
	 * @return a byte array of the contents of this file
	 */
	@Override
	public byte[] toByteArray() {
		// Returns a copy, so changes to the result never reach this file.
		byte[] fileBytesCopy = new byte[fileBytes.capacity()];
		if (fileBytes.hasArray())
			System.arraycopy(fileBytes.array(), 0, fileBytesCopy, 0, fileBytes.capacity());
		return fileBytesCopy;
	}
}
