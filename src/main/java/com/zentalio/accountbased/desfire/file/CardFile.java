/*
 * Contract shared by every card file model: a type code, a fixed size, a version byte, a
 * serialized byte form and a readable and writable CRC value.
 */
package com.zentalio.accountbased.desfire.file;

public interface CardFile {
    public abstract int getFileType();
    public abstract int getFileSize();
    public abstract byte getFileVersion();
    public abstract byte[] toByteArray();
    
    public abstract short getCRC();
    public abstract void setCRC(short value);
}
