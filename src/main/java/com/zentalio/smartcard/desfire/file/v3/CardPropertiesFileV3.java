/*
 * Holds the 32-byte card properties record in the fileBytes buffer of the backed-up file base
 * class and accesses fields at fixed offsets. Single-byte fields are exposed as unsigned shorts,
 * the two 16-bit dates as unsigned ints and the 4-byte equipment ID as an unsigned long. Each
 * getter masks its value and each setter truncates it. The agency ID is split across the low
 * nibble of byte 6 and all of byte 7. The CRC at offset 30 is little-endian, so its accessors
 * switch the shared buffer's byte order around the access.
 */
package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Card Properties File
 *
 * Offset Size  Description
 * 1      1     User Profile
 * 2      2     Card Expiration Date
 * 4      2     User Profile Expiration Date
 * 6      2     Agency ID (4 lsb's of first byte)
 * 11     1     Security Code
 * 14     1     MFG ID
 * 15     1     Equipment Type
 * 16     4     Equipment ID
 * 20     1     Number of Transfers
 * 21     1     Number of Products
 * 22     1     Number of Purses
 * 30     2     CRC
 */
public class CardPropertiesFileV3 extends BackedUpFileBase implements CardPropertiesFile {

    public CardPropertiesFileV3() {
        super();
    }

    public CardPropertiesFileV3(byte[] bytes) {
        super(bytes);
    }

    @Override
    public byte getFileVersion() {
        // The layout version this class reads and writes, reported as the constant 3.
        return 0x03;
    }

    @Override
    public int getFileSize() {
        // 32 bytes: the last field, the CRC at offset 30, takes 2 bytes.
        return 32;
    }

    @Override
    public short getUserProfile() {
        // Masking reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
        return (short) (fileBytes.get(1) & 0xFF);
    }

    @Override
    public void setUserProfile(short userProfile) {
        // Only the low 8 bits are stored, so 300 is written as 44.
        byte userProfileByte = (byte) (userProfile & 0xFF);
        fileBytes.put(1, userProfileByte);
    }

    @Override
    public int getCardExpirationDate() {
        // Read as an unsigned 0..65535 value.
        return (int) (fileBytes.getShort(2)) & 0xFFFF;
    }

    @Override
    public void setCardExpirationDate(int cardExpirationDate) {
        short cardExpirationDateShort = (short) (cardExpirationDate & 0xFFFF);
        fileBytes.putShort(2, cardExpirationDateShort);
    }

    @Override
    public int getUserProfileExpirationDate() {
        return (int) (fileBytes.getShort(4)) & 0xFFFF;
    }

    @Override
    public void setUserProfileExpirationDate(int userProfileExpirationDate) {
        short userProfileExpirationDateShort = (short) (userProfileExpirationDate & 0xFFFF);
        fileBytes.putShort(4, userProfileExpirationDateShort);
    }

    @Override
    public short getAgencyID() {
        //Get 4 bits of byte 6
        byte wholeByte = fileBytes.get(6);
        // Keeps only the low nibble, because the high nibble of byte 6 is not part of the ID.
        wholeByte &= 0xF;

        //Get next byte
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // ByteBuffer.allocate is big-endian by default, so the nibble becomes the high byte. For
        // example, byte 6 = 0xA3 and byte 7 = 0x45 give 0x0345 = 837, which limits the ID to
        // 0..4095.
        byteBuffer.put(wholeByte);
        byteBuffer.put(fileBytes.get(7));
        return byteBuffer.getShort(0);
    }

    @Override
    public void setAgencyID(short agencyId) {
        //Get byte array of Agency ID
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // putShort splits the ID big-endian: 0x1234 becomes 0x12 then 0x34.
        byteBuffer.putShort(agencyId);

        //Set last 4 bits of 6th byte to have last 4 bits from agency ID's 1st byte
        byte wholeByte = fileBytes.get(6);
        // Only the low nibble of the high byte (0x12 gives 2) goes in, and the high nibble of byte
        // 6 is kept. Bits above the twelfth are lost, so 0x1234 reads back as 0x0234.
        wholeByte = (byte) ((wholeByte & 0xF0) | (byteBuffer.get(0) & 0xF));
        fileBytes.put(6, wholeByte);

        //Set 7th byte to be the 2nd byte
        fileBytes.put(7, byteBuffer.get(1));
    }

    @Override
    public short getSecurityCode() {
        // Read as unsigned 0..255.
        return (short) (fileBytes.get(11) & 0xFF);
    }

    @Override
    public void setSecurityCode(short securityCode) {
        byte securityCodeByte = (byte) (securityCode & 0xFF);
        fileBytes.put(11, securityCodeByte);
    }

    @Override
    public short getMfgId() {
        return (short) (fileBytes.get(14) & 0xFF);
    }

    @Override
    public void setMfgId(short mfgId) {
        byte mfgIdByte = (byte) (mfgId & 0xFF);
        fileBytes.put(14, mfgIdByte);
    }

    @Override
    public short getEquipmentType() {
        return (short) (fileBytes.get(15) & 0xFF);
    }

    @Override
    public void setEquipmentType(short equipmentType) {
        byte equipmentTypeByte = (byte) (equipmentType & 0xFF);
        fileBytes.put(15, equipmentTypeByte);
    }

    @Override
    public long getEquipmentId() {
        // The signed int is widened and masked, so bytes 0xFFFFFFFF read as 4294967295 rather than
        // -1.
        return (long) (fileBytes.getInt(16)) & 0xFFFFFFFFL;
    }

    @Override
    public void setEquipmentId(long equipmentId) {
        // Only the low 32 bits are stored, so values above 4294967295 wrap.
        int equipmentIdInt = (int) (equipmentId & 0xFFFFFFFFL);
        fileBytes.putInt(16, equipmentIdInt);
    }

    @Override
    public short getNumberOfTransfers() {
        // Each count field is a single unsigned byte, 0..255.
        return (short) (fileBytes.get(20) & 0xFF);
    }

    @Override
    public void setNumberOfTransfers(short numberOfTransfers) {
        byte numberOfTransfersByte = (byte) (numberOfTransfers & 0xFF);
        // Counts above 255 wrap, so 256 is stored as 0.
        fileBytes.put(20, numberOfTransfersByte);
    }

    @Override
    public short getNumberOfProducts() {
        return (short) (fileBytes.get(21) & 0xFF);
    }

    @Override
    public void setNumberOfProducts(short numberOfProducts) {
        byte numberOfProductsByte = (byte) (numberOfProducts & 0xFF);
        fileBytes.put(21, numberOfProductsByte);
    }

    @Override
    public short getNumberOfPurses() {
        return (short) (fileBytes.get(22) & 0xFF);
    }

    @Override
    public void setNumberOfPurses(short numberOfPurses) {
        byte numberOfPursesByte = (byte) (numberOfPurses & 0xFF);
        fileBytes.put(22, numberOfPursesByte);
    }

    @Override
    public short getCRC() {
        //CRC is little endian format
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // Read while the buffer is little-endian, so bytes 0x34 0x12 give 0x1234.
        short crc = fileBytes.getShort(30);
        // Sets the shared buffer back to big-endian so that later multi-byte reads and writes by
        // the other accessors are not left little-endian.
        fileBytes.order(ByteOrder.BIG_ENDIAN);

        return crc;
    }

    @Override
    public void setCRC(short crc) {
        //CRC is little endian format
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        // Written little-endian, so 0x1234 is stored as 0x34 then 0x12.
        fileBytes.putShort(30, crc);
        // Returns the shared buffer to big-endian after the write, for the same reason as in
        // getCRC.
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }
}
