/*
 * Exposes the 32-byte version-2 card properties record in fileBytes from BackedUpFileBase as typed
 * fields: user profile, card and profile expiration values, a 12-bit agency ID, security code,
 * manufacturer, equipment type and ID, and product count. Single-byte, 16-bit and 32-bit fields
 * are widened to unsigned values on read and cut to their width on write. The CRC at bytes 30–31
 * is the one little-endian field, so its accessors switch the buffer's byte order and then set it
 * back to big-endian. Transfer and purse counts return 0 and ignore writes.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.CardPropertiesFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CardPropertiesFileV2 extends BackedUpFileBase implements CardPropertiesFile{
    public CardPropertiesFileV2() {
    }

    public CardPropertiesFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return (byte) 0x02;
    }

    @Override
    public int getFileSize() {
        return 0x20;
    }

    @Override
    public short getUserProfile() {
        return (short) (fileBytes.get(1) & 0xFF);
    }

    @Override
    public void setUserProfile(short userProfile) {
        byte userProfileByte = (byte) (userProfile & 0xFF);
        fileBytes.put(1, userProfileByte);
    }

    @Override
    public int getCardExpirationDate() {
        // Read as unsigned 0 to 65535; the setter keeps only the low 16 bits.
        return fileBytes.getShort(2) & 0xFFFF;
    }

    @Override
    public void setCardExpirationDate(int cardExpirationDate) {
        short cardExpirationDateShort = (short) (cardExpirationDate & 0xFFFF);
        fileBytes.putShort(2, cardExpirationDateShort);

    }

    @Override
    public int getUserProfileExpirationDate() {
        return fileBytes.getShort(4) & 0xFFFF;
    }

    @Override
    public void setUserProfileExpirationDate(int userProfileExpirationDate) {
        short userProfileExpirationDateShort = (short) (userProfileExpirationDate & 0xFFFF);
        fileBytes.putShort(4, userProfileExpirationDateShort);

    }

    @Override
    public short getAgencyID() {
        // Agency ID is 12 bits: the low nibble of byte 6 gives the high bits and byte 7 the low
        // byte, assembled big-endian in a fresh buffer, so bytes 0x5A and 0x3C give 0x0A3C, which
        // is 2620. The high nibble of byte 6 is not part of the value.
        byte wholeByte = fileBytes.get(6);
        byte agencyIDByte = (byte) (wholeByte & (byte) 0x0F);

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(agencyIDByte);
        buffer.put(fileBytes.get(7));

        return buffer.getShort(0);
    }

    @Override
    public void setAgencyID(short agencyId) {
        // Splits agencyId big-endian into two bytes; only the low nibble of the upper byte is
        // stored, so 0x1234 is kept as 0x0234, and the high nibble of byte 6 is preserved.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(agencyId);

        byte wholeByte = fileBytes.get(6);

        wholeByte = (byte) (wholeByte & (byte) 0xF0 | (buffer.get(0) & (byte) 0x0F));

        fileBytes.put(6, wholeByte);
        fileBytes.put(7, buffer.get(1));
    }

    @Override
    public short getSecurityCode() {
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
        // Unsigned 32-bit read of bytes 16–19, so a stored 0xFFFFFFFF reads as 4294967295 instead
        // of -1.
        return fileBytes.getInt(16) & 0xFFFFFFFFL;
    }

    @Override
    public void setEquipmentId(long equipmentId) {
        int equipmentIdInt = (int) (equipmentId & 0xFFFFFFFFL);
        fileBytes.putInt(16, equipmentIdInt);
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
    public short getCRC() {
        // The CRC is stored low byte first, so the order is flipped for this one read; bytes 0x34
        // and 0x12 give 0x1234.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);

        short crc = fileBytes.getShort(30);

        // Restoring big-endian matters because the other multi-byte accessors on this buffer read
        // and write in whatever order it currently has.
        fileBytes.order(ByteOrder.BIG_ENDIAN);

        return crc;
    }

    @Override
    public void setCRC(short crc) {
        // Written low byte first, then the order is restored for the other accessors.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);

        fileBytes.putShort(30, crc);

        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public short getNumberOfTransfers() {
        // This field is not present in this file version.
        return 0;
    }

    @Override
    public void setNumberOfTransfers(short numberOfTransfers) {
        // This field is not present in this file version.
    }

    @Override
    public short getNumberOfPurses() {
        // This field is not present in this file version.
        return 0;
    }

    @Override
    public void setNumberOfPurses(short numberOfPurses) {
        // This field is not present in this file version.
    }
}
