/*
 * Exposes typed get/set access to a fixed 32-byte, version-4 card properties record held in the
 * inherited byte buffer fileBytes. Each accessor reads or writes one fixed offset. Single-byte
 * fields come back widened and unsigned, and two- and four-byte fields are read big-endian and
 * masked to unsigned. The agency ID spans the low nibble of one byte plus the next byte, and the
 * CRC in the last two bytes is stored little-endian. All methods work on that one shared buffer.
 */
package com.zentalio.accountbased.desfire.file.v4;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.CardPropertiesFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Offsets 0, 8–10, 12–13 and 25–29 are neither read nor written by this class; the CRC occupies
 * the final two bytes, 30 and 31, of the 32 reported by getFileSize.
 */
public class CardPropertiesFileV4 extends BackedUpFileBase implements CardPropertiesFile
{

   public CardPropertiesFileV4()
   {
      super();
   }

   public CardPropertiesFileV4(byte[] bytes)
   {
      super(bytes);
   }

   @Override
   public byte getFileVersion()
   {
      return 4;
   }

   @Override
   public int getFileSize()
   {
      return 32;
   }

   @Override
   public short getUserProfile()
   {
      // Masking after widening turns the signed byte into 0–255, so a stored 0xFF reads back as
      // 255 rather than -1; every single-byte getter below uses the same pattern.
      return (short)((short)fileBytes.get(1) & 0xFF);
   }

   @Override
   public void setUserProfile(short userProfile)
   {
      // Only the low 8 bits are kept, so out-of-range input wraps silently: 300 (0x12C) is stored
      // as 0x2C and reads back as 44; the other single-byte setters behave the same way.
      byte userProfileByte = (byte)(userProfile & 0xFF);
      fileBytes.put(1, userProfileByte);
   }

   @Override
   public int getCardExpirationDate()
   {
      // Bytes 2–3 are read as an unsigned 16-bit value in big-endian order, giving 0–65535; bytes
      // 0xFF 0xFE yield 65534, not -2.
      return fileBytes.getShort(2) & 0xFFFF;
   }

   @Override
   public void setCardExpirationDate(int cardExpirationDate)
   {
      short cardExpirationDateShort = (short) (cardExpirationDate & 0xFFFF);
      fileBytes.putShort(2, cardExpirationDateShort);
   }

   @Override
   public int getUserProfileExpirationDate()
   {
      return fileBytes.getShort(4) & 0xFFFF;
   }

   @Override
   public void setUserProfileExpirationDate(int userProfileExpirationDate)
   {
      short userProfileExpirationDateShort = (short) (userProfileExpirationDate & 0xFFFF);
      fileBytes.putShort(4, userProfileExpirationDateShort);
   }

   @Override
   public short getAgencyID()
   {
      // 12-bit field, filling out to 2 bytes
      byte wholeByte = fileBytes.get(6);
      // The low nibble of byte 6 becomes the top four bits of the 12-bit ID and byte 7 supplies
      // the low eight. With byte 6 = 0xAB and byte 7 = 0xCD the result is 0x0BCD, i.e. 3021, so
      // the range is 0–4095.
      wholeByte = (byte)(wholeByte & 0x0F);

      ByteBuffer byteBuffer = ByteBuffer.allocate(2);
      byteBuffer.put(wholeByte);
      byteBuffer.put(fileBytes.get(7));

      return byteBuffer.getShort(0);
   }

   @Override
   public void setAgencyID(short agencyId)
   {
      ByteBuffer byteBuffer = ByteBuffer.allocate(2);
      byteBuffer.putShort(agencyId);

      byte wholeByte = fileBytes.get(6);
      // The high nibble of byte 6 is preserved and only the low nibble of the ID's high byte is
      // written. For agencyId 0x1234 the leading 0x1 is dropped and byte 7 becomes 0x34, so values
      // above 4095 lose their top bits.
      wholeByte = (byte)((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));
      fileBytes.put(6, wholeByte);

      fileBytes.put(7, byteBuffer.get(1));
   }

   @Override
   public short getSecurityCode()
   {
      return (short)((short)fileBytes.get(11) & 0xFF);
   }

   @Override
   public void setSecurityCode(short securityCode)
   {
      byte securityCodeByte = (byte)(securityCode & 0xFF);
      fileBytes.put(11, securityCodeByte);
   }

   @Override
   public short getMfgId()
   {
      return (short)((short)fileBytes.get(14) & 0xFF);
   }

   @Override
   public void setMfgId(short mfgId)
   {
      byte mfgIdByte = (byte)(mfgId & 0xFF);
      fileBytes.put(14, mfgIdByte);
   }

   @Override
   public short getEquipmentType()
   {
      return (short)((short)fileBytes.get(15) & 0xFF);
   }

   @Override
   public void setEquipmentType(short equipmentType)
   {
      byte equipmentTypeByte = (byte)(equipmentType & 0xFF);
      fileBytes.put(15, equipmentTypeByte);
   }

   @Override
   public long getEquipmentId()
   {
      // Masking with a long constant yields the four bytes at 16–19 as 0 to 4294967295 rather than
      // a negative int.
      return fileBytes.getInt(16) & 0xFFFFFFFFL;
   }

   @Override
   public void setEquipmentId(long equipmentId)
   {
      int equipmentIdInt = (int) (equipmentId & 0xFFFFFFFFL);
      fileBytes.putInt(16, equipmentIdInt);
   }

   @Override
   public short getNumberOfTransfers()
   {
      return (short)((short)fileBytes.get(20) & 0xFF);
   }

   @Override
   public void setNumberOfTransfers(short numberOfTransfers)
   {
      byte numberOfTransfersByte = (byte)(numberOfTransfers & 0xFF);
      fileBytes.put(20, numberOfTransfersByte);
   }

   @Override
   public short getNumberOfProducts()
   {
      return (short)((short)fileBytes.get(21) & 0xFF);
   }

   @Override
   public void setNumberOfProducts(short numberOfProducts)
   {
      byte numberOfProductsByte = (byte)(numberOfProducts & 0xFF);
      fileBytes.put(21, numberOfProductsByte);
   }

   @Override
   public short getNumberOfPurses()
   {
      return (short)((short)fileBytes.get(22) & 0xFF);
   }

   @Override
   public void setNumberOfPurses(short numberOfPurses)
   {
      byte numberOfPursesByte = (byte)(numberOfPurses & 0xFF);
      fileBytes.put(22, numberOfPursesByte);
   }

   public short getNumberOfPayAsYouGoPasses()
   {
      return (short)((short)fileBytes.get(23) & 0xFF);
   }

   public void setNumberOfPayAsYouGoPasses(short numberOfPayAsYouGoPasses)
   {
      byte numberOfPayAsYouGoPassesByte = (byte)(numberOfPayAsYouGoPasses & 0xFF);
      fileBytes.put(23, numberOfPayAsYouGoPassesByte);
   }

   public short getNumberOfBonusPasses()
   {
      return (short)((short)fileBytes.get(24) & 0xFF);
   }

   public void setNumberOfBonusPasses(short numberOfBonusPasses)
   {
      byte numberOfBonusPassesByte = (byte)(numberOfBonusPasses & 0xFF);
      fileBytes.put(24, numberOfBonusPassesByte);
   }

   @Override
   public short getCRC()
   {
      // CRC is stored little endian.
      fileBytes.order(ByteOrder.LITTLE_ENDIAN);
      // The shared buffer is switched to little-endian just for this read: bytes 0x34 0x12 at
      // offsets 30–31 yield 0x1234.
      short crc = fileBytes.getShort(30);
      // The order is set to big-endian afterwards, whatever it was before, so later getShort and
      // getInt calls on the shared buffer decode big-endian.
      fileBytes.order(ByteOrder.BIG_ENDIAN);
      return crc;
   }

   @Override
   public void setCRC(short crc)
   {
      // This uses the same order switch as getCRC, so 0x1234 is stored as 0x34 at offset 30 and
      // 0x12 at offset 31 before big-endian order is set again.
      fileBytes.order(ByteOrder.LITTLE_ENDIAN);
      fileBytes.putShort(30, crc);
      fileBytes.order(ByteOrder.BIG_ENDIAN);
   }
}
