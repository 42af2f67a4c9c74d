package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.CardPropertiesFile;
import com.zentalio.smartcard.ultralightc.file.FileBase;

/**
 * Byte   7  6  5  4  3  2  1  0     purpose
 * [0]    x  x  x  x  x  x  x  x   3rd party billing code / Agency ID
 * [1]    x  x  x  x  x  x  x  x   Agency ID
 * [4]    x  x  x  x  x  x  x  x   Card Designator
 * [6]    x  x  x  x  x  x  x  x   card type, card expiration Date
 * [7]    x  x  x  x  x  x  x  x   card expiration date
 * [8]    x  x  x  x  x  x  x  x   card start date
 * [9]    x  x  x  x  x  x  x  x   card start date
 * [10]   x  x  x  x  x  x  x  x   Badlist, registered, negative, auto recharge, security code
 * [11]   x  x  x  x  x  x  x  x   TPB lock, test Card, maintanence use, manufacturer ID
 */
public class CardPropertiesFileV0 extends FileBase implements CardPropertiesFile {

    public CardPropertiesFileV0() {
        super();
    }

    public CardPropertiesFileV0(byte[] data) {
        super(data);
    }

    // 3rd party billing code (Uint16, 12 bit)
    public void setThirdPartyBillingCode(short thirdPartyBillingCode) {
        // The billing code takes the top 12 bits of bytes 0-1; the low nibble of byte 1 is kept
        // for the Agency ID.
        short newData = (short)((thirdPartyBillingCode & 0x0FFF) << 4);
        short oldData = (short)(fileBytes.getShort(0) & 0x0F);
        fileBytes.putShort(0, (short)(oldData | newData));
    }
    public short getThirdPartyBillingCode(){
        // 65520 is 0xFFF0. The mask is applied to the sign-extended short, so the unsigned shift
        // gives 0 to 4095.
        return (short)((fileBytes.getShort(0) & 0xFFF0) >>> 4);
    }

    // Agency ID (Uint16 12-bit)
    public short getAgencyID() {
        // The Agency ID overlaps the billing code. It reads bytes 1-2 and takes the low 12 bits:
        // the low nibble of byte 1 plus byte 2.
        return (short)(fileBytes.getShort(1) & 0x0FFF);
    }
    public void setAgencyID(short agencyId) {
        short newData = (short)(agencyId & 0x0FFF);
        // Keeping 0xF000 of bytes 1-2 preserves the low nibble of the billing code shared in byte
        // 1.
        short oldData = (short)(fileBytes.getShort(1) & 0xF000);
        fileBytes.putShort(1, (short)(newData | oldData));
    }

    // Card Designator (byte)
    public short getCardDesignator() {
        return (short)(fileBytes.get(4) & 0xFF);
    }
    public void setCardDesignator(short cardDesignator) {
        fileBytes.put(4, (byte)cardDesignator);
    }

    // Card Type (byte 4-bit)
    public short getCardType() {
        // Card type is the high nibble of byte 6; the expiration date takes the low nibble of byte
        // 6 and all of byte 7.
        return (short)((fileBytes.get(6) & 0xF0) >>> 4);
    }

    public void setCardType(short cardType) {
        short newData = (short)((byte)((cardType & 0x0F) << 4));
        short oldData = (short) (byte)(fileBytes.get(6) & 0x0F);
        fileBytes.put(6,(byte)(oldData | newData));
    }

    // Card Expiration Date (Uint16 12-bit)
    public short getCardExpirationDate() {
        return (short)(fileBytes.getShort(6) & 0x0FFF);
    }

    public void setCardExpirationDate(short cardExpirationDate) {
        short newData = (short)(cardExpirationDate & 0x0FFF);
        // Keeps the card type nibble in the top 4 bits of bytes 6-7.
        short oldData = (short)(fileBytes.getShort(6) & 0xF000);
        fileBytes.putShort(6, (short)(newData | oldData));
    }

    // Card Start Date (Bytes[8:9])
    public int getCardStartDate() {
        // Masking with 65535 returns the full unsigned 16-bit range, 0 to 65535, as an int.
        return fileBytes.getShort(8) & 0xFFFF;
    }

    public void setCardStartDate(int cardExpirationDate) {
        // The parameter is the start date despite its name; bits above 16 are dropped.
        fileBytes.putShort(8, (short)(cardExpirationDate & 0xFFFF));
    }

    // Is Card Badlisted 1-bit
    public void setIsCardBadlisted(boolean isCardBadlisted) {
        short newData = 0;
        if (isCardBadlisted)
            newData = (byte)0b10000000;
        short oldData = (short)(byte)(fileBytes.get(10) & 0b01111111);
        fileBytes.put(10, (byte)(oldData | newData));
    }

    public boolean getIsCardBadlisted() {
        short data = (short)(byte)(fileBytes.get(10) & 0b10000000);
        // Comparing sign-extended -128 with -128 matches exactly when bit 7 is set.
        if (data == (short)(byte)0b10000000)
            return true;
        return false;
    }

    // Is card Registered 1-bit
    public void setIsCardRegistered(boolean isCardRegistered) {
        short newData = 0;
        if (isCardRegistered)
            newData = (byte)0b01000000;
        short oldData = (short)(byte)(fileBytes.get(10) & 0b10111111);
        fileBytes.put(10, (byte)(oldData | newData));
    }

    public boolean getIsCardRegistered() {
        short data = (short)(byte)(fileBytes.get(10) & 0b01000000);
        if (data == (short)0b01000000)
            return true;
        return false;
    }

    // Is card Negative 1-bit
    public void setIsCardNegative(boolean isCardNegative) {
        short newData = 0;
        if (isCardNegative)
            newData = (byte)0b00100000;
        short oldData = (short)(byte)(fileBytes.get(10) & 0b11011111);
        fileBytes.put(10, (byte)(oldData | newData));
    }

    public boolean getIsCardNegative() {
        short data = (short)(byte)((fileBytes.get(10) & 0b00100000) >>> 5);
        if (data == (short)1)
            return true;
        return false;
    }

    // Is autoload enabled 1-bit
    public void setIsAutoRecharge(boolean isAutoRecharge) {
        short newData = 0;
        if (isAutoRecharge)
            newData = (byte)0b00010000;
        short oldData = (short)(byte)(fileBytes.get(10) & 0b11101111);
        fileBytes.put(10, (byte)(oldData | newData));
    }

    public boolean getIsAutoRecharge() {
        short data = (short)(byte)((fileBytes.get(10) & 0b00010000) >>> 4);
        if (data == (short)1)
            return true;
        return false;
    }

    public void setSecurityCode(short securityCode) {
        // Only the low nibble of byte 10 is written; larger codes are truncated, so 17 is stored
        // as 1.
        short newData = (short)(byte) (securityCode & 0x0F);
        short oldData = (short)(byte)(fileBytes.get(10) & 0xF0);
        fileBytes.put(10, (byte)(newData | oldData));
    }

    public short getSecurityCode() {
        return (short)(fileBytes.get(10) & 0x0F);
    }

    // Is Product TPB lock 1-bit
    public void setIsTPBLock(boolean isTPBLock) {
        short newData = 0;
        if (isTPBLock)
            newData = (byte) 0b10000000;
        // Byte 11 packs TPB lock (bit 7), test card (bit 6), maintenance use (bits 4-5) and
        // manufacturer ID (bits 0-3).
        short oldData = (short)(byte)(fileBytes.get(11) & 0b01111111);
        fileBytes.put(11, (byte)(oldData | newData));
    }

    public boolean getIsTPBLock() {
        short data = (short)(byte)((fileBytes.get(11) & 0b10000000) >>> 7);
        if (data == (short)1)
            return true;
        return false;
    }

    // Is test card 1-bit
    public void setIsTestCard(boolean isTestCard) {
        short newData = 0;
        if (isTestCard)
            newData = (byte) 0b01000000;
        short oldData = (short)(byte)(fileBytes.get(11) & 0b10111111);
        fileBytes.put(11, (byte)(newData | oldData));
    }

    public boolean getIsTestCard() {
        short data = (short)(byte)((fileBytes.get(11) & 0b01000000) >>> 6);
        if (data == (short)1)
            return true;
        return false;
    }

    public void setMaintenanceUse(short maintenanceUse) {
        // Write update to shadow byte
        short newData = (short)(byte)((maintenanceUse & 0b00000011) << 4);
        short oldData = (short)(byte)(fileBytes.get(11) & 0b11001111);
        fileBytes.put(11,(byte)(newData | oldData));
    }

    public short getMaintenanceUse() {
        return (short)((fileBytes.get(11) & 0b00110000) >>> 4);
    }

    public void setMfgId(short mfgId) {
        // The manufacturer ID is limited to 4 bits, 0 to 15.
        short newData = (short)(byte)(mfgId & 0x0F);
        short oldData = (short)(byte)(fileBytes.get(11) & 0xF0);
        fileBytes.put(11,(byte)(newData | oldData));
    }

    public short getMfgId() {
        return (short)(fileBytes.get(11) & 0x0F);
    }

    @Override
    public byte[] toByteArray() {
        return fileBytes.array();
    }

    @Override
    public int getFileSize() {
        return UltralightPageLength.CARD_PROPERTIES.getPageLength() * 4;
    }

}
