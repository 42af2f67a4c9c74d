/*
 * Wraps the raw settings bytes of a card file: byte 0 is the file type, byte 1 the communication
 * settings, and bytes 2–3 the access rights. The no-argument constructor makes a 32-byte zeroed
 * buffer. The byte[] constructor copies the whole input, which must be at least 7 bytes long.
 * toByteArray returns a copy of the full buffer.
 */
package com.zentalio.accountbased.desfire.file;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileSettings {
  protected ByteBuffer fileBytes;
  
  public FileSettings() {
    fileBytes = ByteBuffer.allocate(32);
    for (int i = 0; i < fileBytes.capacity(); i++) {
      fileBytes.put(i, (byte) 0x00);
    }
  }
  
  public FileSettings(byte[] bytes) {
    // RecordFileSettings reads through index 12, so input meant for it needs at least 13 bytes.
    int minFileSettingsSize = 7;
    
    if (bytes != null && bytes.length >= minFileSettingsSize) {
      // Unlike FileBase, nothing is truncated: the buffer takes the full input length.
      int fileSettingsSize = bytes.length;
      byte[] backingBytes = new byte[fileSettingsSize];
      System.arraycopy(bytes, 0, backingBytes, 0, fileSettingsSize);

      fileBytes = ByteBuffer.wrap(backingBytes, 0, fileSettingsSize);
    } else {
      throw new RuntimeException("Error! bytes are invalid");
    }
  }

  public byte getFileType() {
    return fileBytes.get(0);
  }

  public byte getCommunicationSettings() {
    return fileBytes.get(1);
  }

  public short getAccessRights() {
    // Access rights are stored little-endian; restore the default order afterwards
    fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    // For example, bytes 0x34 then 0x12 at offsets 2 and 3 give 0x1234.
    short accessRights = fileBytes.getShort(2);
    fileBytes.order(ByteOrder.BIG_ENDIAN);
    
    return accessRights;
  }

  
  public byte[] toByteArray() {
    byte[] fileBytesCopy = new byte[fileBytes.capacity()];

    if (fileBytes.hasArray()) {
      System.arraycopy(fileBytes.array(), 0, fileBytesCopy, 0, fileBytes.capacity());
    }

    return fileBytesCopy;
  }
}
