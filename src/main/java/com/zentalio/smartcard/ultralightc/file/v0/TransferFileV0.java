/*
 * Packs a transfer record into the inherited fileBytes buffer: byte 0 is an unsigned designator,
 * and byte 1 holds three bits of transfer trips, three bits of originating direction and the top
 * two bits of an 18-bit originating route. The route's low 16 bits fill bytes 2-3, and bytes 4-7
 * hold the expiration. Each setter rewrites only its own bits, so fields sharing a byte can be set
 * in any order.
 */
package com.zentalio.smartcard.ultralightc.file.v0;

import com.zentalio.smartcard.enums.UltralightPageLength;
import com.zentalio.smartcard.ultralightc.file.FileBase;
import com.zentalio.smartcard.ultralightc.file.TransferFile;

public class TransferFileV0 extends FileBase implements TransferFile {

    public TransferFileV0() {
        super();
    }

    public TransferFileV0(byte[] data) {
        super(data);
    }

    /**
     * Designator
     * @return short
     */
    public short getDesignator() {
        return (short)(fileBytes.get(0) & 0xFF);
    }

    public void setDesignator(short val) {
        fileBytes.put(0, (byte)val);
    }

    /**
     * Transfer trips
     * @return short
     */
    public short getTransferTrips() {
        return (short)((fileBytes.get(1) & 0xE0) >>> 5);
    }

    public void setTransferTrips(short val) {
        short oldData = (short)(fileBytes.get(1) & 0x1F);
        short newData = (short)((val & 0x07) << 5);
        fileBytes.put(1, (byte)(oldData | newData));
    }

    /**
     * Originating Direction
     * @return short
     */
    public short getOriginatingDirection() {
        return (short)((fileBytes.get(1) & 0x1C) >>> 2);
    }

    public void setOriginatingDirection(short val) {
        short oldData = (short)(fileBytes.get(1) & 0xE3);
        short newData = (short)((val & 0x07) << 2);
        fileBytes.put(1, (byte)(oldData | newData));
    }

    /**
     * Originating Route
     * @return int
     */
    public int getOriginatingRoute() {
        // For example, byte 1 ending in binary 10, byte 2 of 0xAB and byte 3 of 0xCD give 0x2ABCD.
        int retInt = (fileBytes.get(1) & 0xFF) & 0x03;
        retInt = retInt << 16;
        retInt |= (fileBytes.get(2) & 0xFF) << 8;
        retInt |= (fileBytes.get(3) & 0xFF);
        return retInt & 0x0003FFFF;
    }

    public void setOriginatingRoute(int val) {
        // Reading the whole first word keeps the designator, trips and direction; a route wider
        // than 18 bits is cut to its low 18.
        int oldData = fileBytes.getInt(0) & 0xFFFC0000; //clear low order 18 bits
        int newData = val & 0x0003FFFF;
        fileBytes.putInt(0, oldData | newData);
    }

    /**
     * Expiration date
     * @return int
     */
    public int getExpiration() {
        return fileBytes.getInt(4);
    }

    public void setExpiration(int val) {
        fileBytes.putInt(4, val);
    }

    public int getFileSize() {
        return UltralightPageLength.TRANSFER_A.getPageLength() * 4;
    }
}
