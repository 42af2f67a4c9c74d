/*
 * Exposes fields stored at fixed offsets in the inherited fileBytes buffer: a signed 16-bit charge
 * at 12, a raw byte at 14, and packed bit fields in bytes 16 and 17. The two packed bytes use the
 * same layout as the other journal types. Every write to them keeps the bits of the neighbouring
 * fields.
 */
package com.zentalio.smartcard.desfire.file.v1;

import com.zentalio.smartcard.desfire.file.TransferJournalFile;

public class TransferJournalFileV1 extends JournalFileBaseV1 implements TransferJournalFile
{
  
  public TransferJournalFileV1()
  {
    super();
  }
  
  public TransferJournalFileV1(byte[] fileData)
  {
    super(fileData);
  }

  
  
  
  @Override
  public short getCharge()
  {
    // Unlike the other journal charges this is not masked, so values read in -32768..32767.
    return fileBytes.getShort(12);
  }

  @Override
  public void setCharge(short charge)
  {
    fileBytes.putShort(12, charge);
  }

  @Override
  public byte getTransferTrips()
  {
    // Returned as a signed byte, so stored values above 127 come back negative.
    return fileBytes.get(14);
  }

  @Override
  public void setTransferTrips(byte transferTrips)
  {
    fileBytes.put(14, transferTrips);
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
      // 0xEF clears bit 4 alone; the fare set in bits 0-3 and bits 5-7 stay as they were.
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
    // The upper nibble is kept and the fare set is cut to four bits, so 18 is stored as 2.
    wholeByte = (byte)((wholeByte & 0xF0) | (fareSet & 0x0F));
    fileBytes.put(16, wholeByte);
  }

  @Override
  public byte getType() 
  {
    // Type is bits 5-7 of byte 17; masking after the shift removes sign-extension bits.
    return (byte) ((fileBytes.get(17) >>> 5) & 0x07);
  }

  @Override
  public void setType(byte type) 
  {
    byte wholeByte = fileBytes.get(17);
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
    // Designators above 31 keep only their low five bits, so the type bits stay intact.
    wholeByte = (byte) ((wholeByte & 0xE0) | (designator & 0x1F));
    fileBytes.put(17, wholeByte);
  }

}
