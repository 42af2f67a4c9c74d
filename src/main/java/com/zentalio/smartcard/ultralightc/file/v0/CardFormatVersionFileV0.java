package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.CardFormatVersionFile;
import com.zentalio.smartcard.ultralightc.file.FileBase;

/**
 * Byte   7  6  5  4  3  2  1  0   purpose
 * [0]    x  x  x  x  x  x  x  x   Ultralight C Indicator / Card Format Version
 * [1]    x  x  x  x  x  x  x  x   Data Start Page
 * [2-3]  x  x  x  x  x  x  x  x   Data Agency ID
 */
public class CardFormatVersionFileV0 extends FileBase implements CardFormatVersionFile {

    // Create representation from raw byte data
    public CardFormatVersionFileV0(byte[] data) {
        super(data);
    }

    public CardFormatVersionFileV0() {
        super();
    }

    // Ultralight C Indicator (binary 0 = not Ultralight C; 1 = UC)
    public byte getUltralightCIndicator() {
        // The unsigned shift after the mask yields exactly 0 or 1.
        return (byte) ((fileBytes.get(0) & 0b10000000) >>> 7);
    }
    public void setUltralightCIndicator(byte ultralightCIndicator) {
        // Only bit 0 of the argument is used, so 2 writes 0.
        byte newData = (byte) ((ultralightCIndicator & 1) << 7);
        byte oldData = (byte)(fileBytes.get(0) & 0b01111111);
        fileBytes.put(0,(byte)(oldData | newData));
    }

    // version (binary "0" = data formatted according to this spec)
    public byte getVersion() {
        return (byte) (fileBytes.get(0) & 0b01111111);
    }
    public void setVersion(byte version) {
        // Write update to shadow byte
        byte newData = (byte)(version & 0b01111111);
        // Bit 7 holds the Ultralight C indicator and must survive a version write.
        byte oldData = (byte)(fileBytes.get(0) & 0b10000000);
        fileBytes.put(0,(byte)(oldData | newData));
    }

    // Start Page of Data (Uint8)
    public byte getDataStartPage() {
        return fileBytes.get(1);
    }
    public void setDataStartPage(byte dataStartPage) {
        fileBytes.put(1, dataStartPage);
    }

    // Agency ID (Uint16 12-bit)
    public void setAgencyID(short agencyID) {
        // Mask with lowest 12 bits
        short newData = (short)(agencyID & 0x0FFF);
        // 61440 is 0xF000 and keeps the top nibble of bytes 2-3, which this class does not
        // otherwise use. For example 0x1ABC stored over 0xF000 gives 0xFABC.
        short oldData = (short)(fileBytes.getShort(2) & 0xF000);
        fileBytes.putShort(2, (short)(oldData | newData));
    }
    public short getAgencyID(){
        return (short) (fileBytes.getShort(2) & 0x0FFF);
    }

    public byte[] toByteArray() {
        return fileBytes.array();
    }

    @Override
    public int getFileSize() {
        // The file size is counted in 4-byte Ultralight pages.
        return UltralightPageLength.CARD_FORMAT_VERSION.getPageLength() * 4;
    }

}
