/*
 * Reads and writes fields at fixed offsets in the inherited fileBytes buffer: unsigned 16-bit
 * values at offsets 12 and 14, and two bit-packed bytes at 16 and 17. Each bit-field setter reads
 * the current byte, replaces only its own bits and writes the byte back. Setters whose fields
 * share a byte can therefore run in any order.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.file.StoredRideJournalFile;

public class StoredRideJournalFileV1 extends JournalFileBaseV1 implements StoredRideJournalFile
{
  
  public StoredRideJournalFileV1()
  {
    super();
  }
  
  public StoredRideJournalFileV1(byte[] fileData)
  {
    super(fileData);
  }

  
  
  
  @Override
  public int getCharge()
  {
    // The 0xFFFF mask turns the signed short into 0..65535, so a stored 0xFFFE reads as 65534, not
    // -2.
    return fileBytes.getShort(12) & 0xFFFF;
  }

  @Override
  public void setCharge(int charge)
  {
    // Only the low 16 bits are kept, so 70000 is stored as 4464.
    short chargeShort = (short) (charge & 0xFFFF);
    fileBytes.putShort(12, chargeShort);
  }

  @Override
  public int getBalance()
  {
    return fileBytes.getShort(14) & 0xFFFF;
  }

  @Override
  public void setBalance(int balance)
  {
    short balanceShort = (short) (balance & 0xFFFF);
    fileBytes.putShort(14, balanceShort);
  }

  @Override
  public boolean getFirstUseFlag() 
  {
    return ((fileBytes.get(16) & 0x10) == 0x10);
  }

  @Override
  public void setFirstUseFlag(boolean firstUseFlag) 
  {
    byte wholeByte = fileBytes.get(16);
    if (firstUseFlag)
    {
      wholeByte |= 0x10;
    }
    else
    {
      // 0xEF clears bit 4 alone, keeping the fare set in bits 0-3 and bits 5-7 as they were.
      wholeByte &= 0xEF;
    }
    fileBytes.put(16, wholeByte);
  }

  @Override
  public byte getFareSet()
  {
    byte wholeByte = fileBytes.get(16);
    return (byte) (wholeByte & 0x0F);
  }

  @Override
  public void setFareSet(byte fareSet)
  {  
    byte wholeByte = fileBytes.get(16);
    wholeByte = (byte)((wholeByte & 0xF0) | (fareSet & 0x0F));
    fileBytes.put(16, wholeByte);
  }

  @Override
  public byte getType() 
  {
    return (byte) ((fileBytes.get(17) >>> 5) & 0x07);
  }

  @Override
  public void setType(byte type) 
  {
    byte wholeByte = fileBytes.get(17);
    // Type fills bits 5-7 and the designator bits 0-4; a type of 5 becomes 0xA0 here.
    wholeByte = (byte)((wholeByte & 0x1F) | ((type & 0x07) << 5));
    fileBytes.put(17, wholeByte);
  }

  @Override
  public byte getDesignator() 
  {
    return (byte) (fileBytes.get(17) & 0x1F);
  }

  @Override
  public void setDesignator(byte designator) 
  {
    byte wholeByte = fileBytes.get(17);
    wholeByte = (byte) ((wholeByte & 0xE0) | (designator & 0x1F));
    fileBytes.put(17, wholeByte);
  }

}
