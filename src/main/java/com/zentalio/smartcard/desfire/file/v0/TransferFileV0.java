/*
 * Models a version 0 transfer file on the backed-up file base, with a 32-byte size and the same
 * access-rights value as the version 0 product file. Its transfer fields are placeholders: each
 * field getter returns zero and each setter discards its value. That leaves toString as the only
 * method here that reads the stored bytes; it reports the version, the raw first byte and the
 * designator, which prints as 0.
 */
package com.zentalio.smartcard.desfire.file.v0;

import com.zentalio.smartcard.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.file.TransferFile;

public class TransferFileV0 extends BackedUpFileBase implements TransferFile
{
    /**
     * Returned by getFileSize: 0x20, that is 32 bytes.
     */
    private static final int PRODUCT_FILE_SIZE = 0x20;
    /**
     * Evaluates to 0x4823 (0x4800 | 0x20 | 0x03), equal to the version 0 product file's value but
     * declared here as a private constant.
     */
    private static final short ACCESS_RIGHTS = 72 << 8 | (0x2 << 4) | 3;

    public TransferFileV0()
    {
    }

    public TransferFileV0(final byte[] fileBytes)
    {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion()
    {
        return 0;
    }

    @Override
    public int getFileSize()
    {
        return PRODUCT_FILE_SIZE;
    }

    @Override
    public short getAccessRights()
    {
        return ACCESS_RIGHTS;
    }


    @Override
    public short getDesignator()
    {
        return 0;
    }

    @Override
    public void setDesignator(final short designator) {

    }

    @Override
    public short getSourceZone()
    {
        return 0;
    }

    @Override
    public void setSourceZone(final short sourceZone) {

    }

    @Override
    public short getDestinationZone()
    {
        return 0;
    }

    @Override
    public void setDestinationZone(final short destinationZone) {

    }

    @Override
    public long getExpirationTime()
    {
        return 0;
    }

    @Override
    public void setExpirationTime(final long expirationTime) {

    }

    @Override
    public int getOriginatingRoute()
    {
        return 0;
    }

    @Override
    public void setOriginatingRoute(final int originatingRoute) {

    }

    @Override
    public byte getOriginatingDirection()
    {
        return 0;
    }

    @Override
    public void setOriginatingDirection(final byte originatingDirection) {

    }

    @Override
    public short getOriginatingFarePaid()
    {
        return 0;
    }

    @Override
    public void setOriginatingFarePaid(final short originatingFarePaid) {

    }

    @Override
    public short getLatestFarePaid()
    {
        return 0;
    }

    @Override
    public void setLatestFarePaid(final short latestFarePaid) {

    }

    @Override
    public int getLatestRoute()
    {
        return 0;
    }

    @Override
    public void setLatestRoute(final int latestRoute) {

    }

    @Override
    public byte getLatestDirection()
    {
        return 0;
    }

    @Override
    public void setLatestDirection(final byte latestDirection) {

    }

    @Override
    public short getRideCount()
    {
        return 0;
    }

    @Override
    public void setRideCount(final short rideCount) {

    }

    @Override
    public long getStartTime()
    {
        return 0;
    }

    @Override
    public void setStartTime(final long startTime) {

    }

    @Override
    public short getCRC()
    {
        return 0;
    }

    @Override
    public void setCRC(final short crc) {

    }


    @Override
    public String toString()
    {
        // Builds three lines by string concatenation, ending each with the platform line
        // separator.
        String result = "";
        result += "TRANSFER FILE (Version " + getFileVersion() + ")" + System.getProperty("line.separator");
        // fileBytes is the buffer held by the base class. get(0) returns a byte, printed in signed
        // decimal, so 0xFF shows as -1.
        result += "Transfer byte[0]: " + fileBytes.get(0) + System.getProperty("line.separator");
        result += "Transfer - Designator: " + getDesignator() + System.getProperty("line.separator");
        return result;
    }
}
