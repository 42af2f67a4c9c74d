/*
 * Maps the 32-byte card properties record onto the inherited buffer through fixed offsets.
 * One-byte fields are masked to 0 to 255, two- and four-byte fields are read as unsigned, and the
 * agency ID spans bytes 6 and 7. Version and size are constants rather than values read from the
 * bytes. The CRC at offset 30 is read and written little-endian, so its accessors switch the
 * buffer's order and set it to big-endian again before returning.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.CardPropertiesFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CardPropertiesFileV3 extends BackedUpFileBase implements CardPropertiesFile
{

    public CardPropertiesFileV3()
    {
        super();
    }

    public CardPropertiesFileV3(byte[] bytes)
    {
        super(bytes);
    }

    /**
     * Returns 3 regardless of the buffer contents, and getFileSize likewise always returns 32.
     */
    public byte getFileVersion()
    {
        return 3;
    }

    public int getFileSize()
    {
        return 32;
    }

    public short getUserProfile()
    {
        return (short) (fileBytes.get(1) & 0xFF);
    }

    /**
     * Only the low eight bits are written, so 300 is stored as 44.
     */
    public void setUserProfile(short userProfile)
    {
        byte userProfileByte = (byte) (userProfile & 0xFF);
        fileBytes.put(1, userProfileByte);
    }

    public int getCardExpirationDate()
    {
        return fileBytes.getShort(2) & 0xFFFF;
    }

    public void setCardExpirationDate(int cardExpirationDate)
    {
        short cardExpirationDateShort = (short) (cardExpirationDate & 0xFFFF);
        fileBytes.putShort(2, cardExpirationDateShort);
    }

    public int getUserProfileExpirationDate()
    {
        return fileBytes.getShort(4) & 0xFFFF;
    }

    public void setUserProfileExpirationDate(int userProfileExpirationDate)
    {
        short userProfileExpirationDateShort = (short) (userProfileExpirationDate & 0xFFFF);
        fileBytes.putShort(4, userProfileExpirationDateShort);
    }

    /**
     * Builds a 12-bit value: the low nibble of byte 6 becomes the high byte of a big-endian pair
     * and byte 7 the low byte, so 0x3A followed by 0x5C reads as 0x0A5C, or 2652.
     */
    public short getAgencyID()
    {
        byte wholeByte = fileBytes.get(6);
        wholeByte &= 0x0F;

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(7));

        return byteBuffer.getShort(0);
    }

    /**
     * Bits 8 to 11 of the ID go into the low nibble of byte 6, keeping its high nibble, and the
     * low byte goes into byte 7. Bits 12 to 15 are dropped, so 0x1234 reads back as 0x0234.
     */
    public void setAgencyID(short agencyId)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort(agencyId);

        byte wholeByte = fileBytes.get(6);
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0x0F));
        fileBytes.put(6, wholeByte);
        fileBytes.put(7, byteBuffer.get(1));
    }

    public short getSecurityCode()
    {
        return (short) (fileBytes.get(11) & 0xFF);
    }

    public void setSecurityCode(short securityCode)
    {
        byte securityCodeByte = (byte) (securityCode & 0xFF);
        fileBytes.put(11, securityCodeByte);
    }

    public short getMfgId()
    {
        return (short) (fileBytes.get(14) & 0xFF);
    }

    public void setMfgId(short mfgId)
    {
        byte mfgIdByte = (byte) (mfgId & 0xFF);
        fileBytes.put(14, mfgIdByte);
    }

    public short getEquipmentType()
    {
        return (short) (fileBytes.get(15) & 0xFF);
    }

    public void setEquipmentType(short equipmentType)
    {
        byte equipmentTypeByte = (byte) (equipmentType & 0xFF);
        fileBytes.put(15, equipmentTypeByte);
    }

    /**
     * Masking with 0xFFFFFFFFL widens the four bytes at offset 16 to a non-negative long of up to
     * 4294967295.
     */
    public long getEquipmentId()
    {
        return fileBytes.getInt(16) & 0xFFFFFFFFL;
    }

    public void setEquipmentId(long equipmentId)
    {
        int equipmentIdInt = (int) (equipmentId & 0xFFFFFFFFL);
        fileBytes.putInt(16, equipmentIdInt);
    }

    public short getNumberOfTransfers()
    {
        return (short) (fileBytes.get(20) & 0xFF);
    }

    public void setNumberOfTransfers(short numberOfTransfers)
    {
        byte numberOfTransfersByte = (byte) (numberOfTransfers & 0xFF);
        fileBytes.put(20, numberOfTransfersByte);
    }
    public short getNumberOfProducts()
    {
        return (short) (fileBytes.get(21) & 0xFF);
    }

    public void setNumberOfProducts(short numberOfProducts)
    {
        byte numberOfProductsByte = (byte) (numberOfProducts & 0xFF);
        fileBytes.put(21, numberOfProductsByte);
    }

    public short getNumberOfPurses()
    {
        return (short) (fileBytes.get(22) & 0xFF);
    }

    public void setNumberOfPurses(short numberOfPurses)
    {
        byte numberOfPursesByte = (byte) (numberOfPurses & 0xFF);
        fileBytes.put(22, numberOfPursesByte);
    }

    /**
     * Byte order is a property of the shared buffer, so it is set to big-endian right after the
     * read and the other multi-byte accessors keep their usual order.
     */
    public short getCRC()
    {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        short crc = fileBytes.getShort(30);
        fileBytes.order(ByteOrder.BIG_ENDIAN);

        return crc;
    }

    public void setCRC(short crc)
    {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }
}
