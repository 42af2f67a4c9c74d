package com.zentalio.smartcard.ultralightc.file;

import java.nio.ByteBuffer;

/**
 * Fixed size file stored in a ByteBuffer of exactly getFileSize() bytes.
 */
public abstract class FileBase implements CardFile {
    protected ByteBuffer fileBytes;

    /**
     * Basic Constructor
     */
    public FileBase() {
        // getFileSize() is called from the constructor before subclass fields are set, so it must
        // return a constant.
        fileBytes = ByteBuffer.allocate(getFileSize());

        // Fill file buffer with zeros
        for (int i = 0; i < fileBytes.capacity(); i++) {
            fileBytes.put(i, (byte) 0x00);
        }
    }

    /**
     * Constructor.
     *
     * @param bytes Takes the file as a byte array.
     */
    public FileBase(byte[] bytes) {

        int fileSize = getFileSize();

        // Longer input is allowed; only the first fileSize bytes are kept.
        if (bytes == null || bytes.length < fileSize) {
            throw new RuntimeException("Error! bytes are invalid");
        }

        // Copies the bytes so that later changes to the caller's array do not affect this file.
        byte[] backingBytes = new byte[fileSize];
        System.arraycopy(bytes, 0, backingBytes, 0, fileSize);

        fileBytes = ByteBuffer.wrap(backingBytes, 0, fileSize);
    }

    /**
     * Returns the file as a byte array.
     *
     * @return The file as a byte array.
     */
    @Override
    public byte[] toByteArray() {
        // Returns a copy, so changing the result leaves the file unchanged.
        byte[] fileBytesCopy = new byte[fileBytes.capacity()];

        // Only copy when the buffer is array-backed
        if (fileBytes.hasArray()) {
            System.arraycopy(fileBytes.array(), 0, fileBytesCopy, 0, fileBytes.capacity());
        }

        return fileBytesCopy;
    }

    public abstract int getFileSize();
}
