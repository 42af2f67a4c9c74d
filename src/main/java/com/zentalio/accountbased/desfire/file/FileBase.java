/*
 * Keeps a card file's contents in a ByteBuffer whose size comes from the subclass's getFileSize.
 * The no-argument constructor builds a zeroed buffer and writes getFileVersion into byte 0. The
 * byte[] constructor copies exactly getFileSize leading bytes. toByteArray hands back a fresh
 * copy, so callers cannot change the buffer through it.
 */
package com.zentalio.accountbased.desfire.file;

import java.nio.ByteBuffer;

public abstract class FileBase implements CardFile {
    protected ByteBuffer fileBytes;
    protected FileSettings fileSettings;

    public FileBase() {
        // getFileSize runs here before subclass fields are initialized, so it must return a value
        // that does not depend on them.
        fileBytes = ByteBuffer.allocate(getFileSize());
        for (int i = 0; i < fileBytes.capacity(); i++) {
            fileBytes.put(i, (byte) 0x00);
        }

        // A zero-size file has no byte 0 to hold the version.
        if (fileBytes.capacity() > 0) {
            setFileVersion(getFileVersion());
        }
    }

    public FileBase(byte[] bytes) {
        int fileSize = getFileSize();

        // Longer input is truncated: 40 bytes against a 32-byte file keeps the first 32. Null or
        // shorter input throws.
        if (bytes != null && bytes.length >= fileSize) {
            byte[] backingBytes = new byte[fileSize];
            System.arraycopy(bytes, 0, backingBytes, 0, fileSize);

            // This path does not write the version, so byte 0 is whatever the input held.
            fileBytes = ByteBuffer.wrap(backingBytes, 0, fileSize);
        } else {
            throw new RuntimeException("Error! bytes are invalid");
        }
    }

    @Override
    public abstract int getFileType();

    @Override
    public abstract int getFileSize();

    @Override
    public abstract byte getFileVersion();

    private void setFileVersion(byte fileVersion) {
        fileBytes.put(0, fileVersion);
    }
    
    @Override
    public abstract short getCRC();
    
    @Override
    public abstract void setCRC(short value);

    @Override
    public byte[] toByteArray() {
        byte[] fileBytesCopy = new byte[fileBytes.capacity()];

        if (fileBytes.hasArray()) {
            System.arraycopy(fileBytes.array(), 0, fileBytesCopy, 0, fileBytes.capacity());
        }

        return fileBytesCopy;
    }
}
