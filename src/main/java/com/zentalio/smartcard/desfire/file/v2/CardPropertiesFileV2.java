/*
 * Maps the 32-byte card properties record held in the inherited fileBytes buffer onto typed
 * getters and setters, each tied to a fixed byte offset. Single-byte, 16-bit and 32-bit fields are
 * widened with masks so they read as unsigned values, and setters truncate their argument to the
 * field width. The agency ID shares byte 6 with four other bits, so its setter merges into that
 * byte rather than overwriting it. Only the CRC accessors change the buffer's byte order, and they
 * set it back to big-endian before returning, which the other multi-byte accessors then read in.
 */
package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CardPropertiesFileV2 extends BackedUpFileBase implements CardPropertiesFile {

    /**
     * Constructor for template - initialize new file
     */
    public CardPropertiesFileV2() {
    }

    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public CardPropertiesFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return (byte) 2;
    }

    @Override
    public int getFileSize() {
        return 32;
    }

    @Override
    public short getUserProfile() {
        return (short)(fileBytes.get(1) & 0x0ff);
    }

    @Override
    public void setUserProfile(short userProfile) {
        byte mungedByte = (byte) (userProfile & 0xff);
        fileBytes.put(1, mungedByte);
    }

    @Override
    public int getCardExpirationDate() {
        // Bytes 2-3 are read as an unsigned value, so 0xFFFF gives 65535.
        return fileBytes.getShort(2) & 0x0ffff;
    }

    @Override
    public void setCardExpirationDate(int cardExpirationDate) {
        short mungedShort = (short) (cardExpirationDate & 0xffff);
        fileBytes.putShort(2, mungedShort);
    }

    @Override
    public int getUserProfileExpirationDate() {
        return fileBytes.getShort(4) & 0x0ffff;
    }

    @Override
    public void setUserProfileExpirationDate(int userProfileExpirationDate) {
        short mungedShort = (short) (userProfileExpirationDate & 0xffff);
        fileBytes.putShort(4, mungedShort);
    }

    @Override
    public short getAgencyID() {
        // Only the low nibble of byte 6 belongs to the agency ID, and it becomes the high part of
        // a 12-bit value.
        byte wholeByte = fileBytes.get(6);
        wholeByte &= 0xf;

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(wholeByte);
        bb.put(fileBytes.get(7));

        // A new ByteBuffer is big-endian, so byte 6 is the high byte: bytes 0x53 and 0x21 give
        // 0x321, that is 801. The result ranges from 0 to 4095.
        return bb.getShort(0);
    }

    @Override
    public void setAgencyID(short agencyId) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(agencyId);

        byte wholeByte = fileBytes.get(6);
        // The high nibble of byte 6 is kept, and bits 12-15 of agencyId are dropped, so 0x1234
        // reads back as 0x234.
        wholeByte = (byte) ((wholeByte & 0xf0) | (bb.get(0) & 0x0f));
        fileBytes.put(6, wholeByte);
        fileBytes.put(7, bb.get(1));
    }

    @Override
    public short getSecurityCode() {
        return (short)(fileBytes.get(11) & 0x0ff);
    }

    @Override
    public void setSecurityCode(short securityCode) {
        byte mungedByte = (byte) (securityCode & 0xff);
        fileBytes.put(11, mungedByte);
    }

    @Override
    public short getMfgId() {
        return (short)(fileBytes.get(14) & 0x0ff);
    }

    @Override
    public void setMfgId(short mfgId) {
        byte mungedByte = (byte) (mfgId & 0xff);
        fileBytes.put(14, mungedByte);
    }

    @Override
    public short getEquipmentType() {
        return (short)(fileBytes.get(15) & 0x0ff);
    }

    @Override
    public void setEquipmentType(short equipmentType) {
        byte mungedByte = (byte) (equipmentType & 0xff);
        fileBytes.put(15, mungedByte);
    }

    @Override
    public long getEquipmentId() {
        // The long mask keeps IDs above 0x7FFFFFFF positive.
        return fileBytes.getInt(16) & 0x0ffffffffL;
    }

    @Override
    public void setEquipmentId(long equipmentId) {
        int mungedInt = (int) (equipmentId & 0xffffffffL);
        fileBytes.putInt(16, mungedInt);
    }

    @Override
    public short getNumberOfProducts() {
        return (short)(fileBytes.get(21) & 0x0ff);
    }

    @Override
    public void setNumberOfProducts(short numberOfProducts) {
        byte mungedByte = (byte) (numberOfProducts & 0xff);
        fileBytes.put(21, mungedByte);
    }

    @Override
    public short getCRC() {
        // The CRC is stored little-endian in bytes 30-31, unlike the other fields.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        short crc = fileBytes.getShort(30);
        // The order is restored so that later accessors on the shared buffer read big-endian
        // again.
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    @Override
    public void setCRC(short crc) {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public short getNumberOfTransfers() {
        //not supported
        return 0;
    }

    @Override
    public void setNumberOfTransfers(short numberOfTransfers) {
        //not supported
    }

    @Override
    public short getNumberOfPurses() {
        //not supported
        return 0;
    }

    @Override
    public void setNumberOfPurses(short numberOfPurses) {
        //not supported
    }
}
