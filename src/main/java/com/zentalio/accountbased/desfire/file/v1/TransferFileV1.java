package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.TransferFile;

import java.nio.ByteOrder;

/**
 * This class is used to work with the product transfer file. It has a CRC for the file.
 * <p>
 * The following is an outline of the file structure:
 * 1    : Designator
 * 2	: Source Zone Byte
 * 3	: Destination Zone
 * 4	: Expiration Date/Time      (bytes 4 - 7)
 * 9    : 20 bit Originating Route  (low 7 bits of 9, all of 10, high 5 bits of 11)
 * 11   : Originating direction     (low 3 bits)
 * 12   : 10 bit Originating fare paid (low 2 bits of 12, all of 13)
 * 14   : 10 bit Latest Fare Paid   (low 2 bits of 14, all of 15)
 * 17   : 20 bit Latest Route       (low 7 bits of 17, all of 18, high 5 bits of 19)
 * 19	: Latest direction          (low 3 bits)
 * 20	: Ride Count
 * 22   : Start time                (bytes 22 - 25)
 * 30	: CRC           A short that denotes the CRC for the entire EV1 file (little-endian)
 * 31   : CRC
 */
public class TransferFileV1 extends BackedUpFileBase implements TransferFile {

    /**
     * The size of the Transfer file in bytes.
     */
    private static final int PRODUCT_FILE_SIZE = 32;

    /**
     * the permission for accessing the TRANSFER file data.
     */
    private static final short ACCESS_RIGHTS = 0x4823;

    /**
     * Initializes a new empty Transfer file.
     */
    public TransferFileV1() {
        super();
    }

    /**
     * Initializes a new Transfer file with existing data
     *
     * @param fileBytes the data to build the file from
     */
    public TransferFileV1(byte[] fileBytes) {
        super(fileBytes);
    }

    @Override
    public byte getFileVersion() {
        return 0x01;
    }

    @Override
    public int getFileSize() {
        return PRODUCT_FILE_SIZE;
    }

    /*
     * Access rights of the file
     */
    @Override
    public short getAccessRights() {
        // Fixed access-rights value, the same for every instance.
        return ACCESS_RIGHTS;
    }

    /*
     * Designator
     */
    @Override
    public short getDesignator() {
        // Designator uses all of byte 1, returned unsigned 0-255.
        return (short) (fileBytes.get(1) & 0xFF);
    }

    @Override
    public void setDesignator(short designator) {
        // Values above 255 wrap to their low byte.
        byte designatorByte = (byte) (designator & 0xFF);
        fileBytes.put(1, designatorByte);
    }

    /*
     * Source Zone
     */
    @Override
    public short getSourceZone() {
        // Source zone byte 2, unsigned 0-255.
        return (short) (fileBytes.get(2) & 0xFF);
    }

    @Override
    public void setSourceZone(short sourceZone) {
        byte sourceZoneByte = (byte) (sourceZone & 0xFF);
        fileBytes.put(2, sourceZoneByte);
    }

    /*
     * Destination Zone
     */
    @Override
    public short getDestinationZone() {
        // Destination zone byte 3, unsigned 0-255.
        return (short) (fileBytes.get(3) & 0xFF);
    }

    @Override
    public void setDestinationZone(short destinationZone) {
        byte destinationZoneByte = (byte) (destinationZone & 0xFF);
        fileBytes.put(3, destinationZoneByte);
    }

    /*
     * Expiration Date/Time
     */
    @Override
    public long getExpirationTime() {
        // Bytes 4-7 as an unsigned 32-bit value held in a long.
        return fileBytes.getInt(4) & 0xFFFFFFFFl;
    }

    @Override
    public void setExpirationTime(long expirationTime) {
        // The int mask keeps all bits; the cast keeps the low 32 bits of the long.
        int expirationTimeInt = (int) (expirationTime & 0xFFFFFFFF);
        fileBytes.putInt(4, expirationTimeInt);
    }

    /*
     * 20 bit Originating Route
     */
    @Override
    public int getOriginatingRoute() {
        // Top 7 route bits sit in the low 7 bits of byte 9; bit 7 of byte 9 is not part of the
        // route.
        byte firstByte = (byte) ((int) fileBytes.get(9) & 0x7F);
        byte secondByte = fileBytes.get(10);
        // Bits 3-7 of byte 11 hold the lowest 5 route bits; its low 3 bits are the originating
        // direction.
        byte thirdByte = (byte) (((int) fileBytes.get(11) >>> 3) & 0x1F);

        // Combine the 7, 8 and 5 bit parts into the route
        return ((firstByte & 0xFF) << 13) | ((secondByte & 0xFF) << 5) | (thirdByte & 0xFF);
    }

    @Override
    public void setOriginatingRoute(int originatingRoute) {
        // Split the route into 7, 8 and 5 bit parts
        byte firstByte = (byte) ((originatingRoute >>> 13) & 0xFF);
        byte secondByte = (byte) ((originatingRoute >>> 5) & 0xFF);
        byte thirdByte = (byte) (originatingRoute & 0x1F);

        byte wholeByte = fileBytes.get(9);

        // Keep bit 7 of byte 9 and write only the 7 route bits.
        wholeByte = (byte) ((wholeByte & 0x80) | (firstByte & 0x7F));

        fileBytes.put(9, wholeByte);
        fileBytes.put(10, secondByte);

        wholeByte = fileBytes.get(11);

        // Keep the 3 direction bits and place the low 5 route bits in bits 3-7.
        wholeByte = (byte) ((wholeByte & 0x7) | ((thirdByte << 3) & 0xF8));

        fileBytes.put(11, wholeByte);
    }

    /*
     * Originating direction
     */
    @Override
    public byte getOriginatingDirection() {
        // Direction is the low 3 bits of byte 11, range 0-7.
        return (byte) (fileBytes.get(11) & 7);
    }

    @Override
    public void setOriginatingDirection(byte originatingDirection) {
        byte wholeByte = fileBytes.get(11);

        // Mask 248 keeps the 5 route bits in byte 11; direction is cut to 3 bits.
        wholeByte = (byte) ((wholeByte & 0xF8) | (originatingDirection & 7));

        fileBytes.put(11, wholeByte);
    }

    /*
     * 10 bit for Originating fare paid
     */
    @Override
    public short getOriginatingFarePaid() {
        // Fare paid is 10 bits: the low 2 bits of byte 12 then all of byte 13, range 0-1023.
        byte firstByte = (byte) ((int) fileBytes.get(12) & 3);
        byte secondByte = fileBytes.get(13);

        // E.g. byte 12 = 0x03 and byte 13 = 0xFF give 1023.
        return (short) (((firstByte & 0xFF) << 8) | (secondByte & 0xFF));
    }

    @Override
    public void setOriginatingFarePaid(short originatingFarePaid) {
        byte firstByte = (byte) ((originatingFarePaid >>> 8) & 0xFF);
        byte secondByte = (byte) (originatingFarePaid & 0xFF);

        byte wholeByte = fileBytes.get(12);

        // The upper 6 bits of byte 12 are kept; fare bits above 9 are dropped, so 1024 is stored
        // as 0.
        wholeByte = (byte) ((wholeByte & 0xFC) | (firstByte & 3));

        fileBytes.put(12, wholeByte);
        fileBytes.put(13, secondByte);
    }

    /*
     * 10 bit for Latest Fare Paid
     */
    @Override
    public short getLatestFarePaid() {
        // Same 10-bit layout as the originating fare, using bytes 14-15.
        byte firstByte = (byte) ((int) fileBytes.get(14) & 3);
        byte secondByte = fileBytes.get(15);

        return (short) (((firstByte & 0xFF) << 8) | (secondByte & 0xFF));
    }

    @Override
    public void setLatestFarePaid(short latestFarePaid) {
        byte firstByte = (byte) ((latestFarePaid >>> 8) & 0xFF);
        byte secondByte = (byte) (latestFarePaid & 0xFF);

        byte wholeByte = fileBytes.get(14);

        // Only 2 high fare bits go into byte 14; its top 6 bits are kept.
        wholeByte = (byte) ((wholeByte & 0xFC) | (firstByte & 3));

        fileBytes.put(14, wholeByte);
        fileBytes.put(15, secondByte);
    }

    /*
     * 20 bit Latest Route
     */
    @Override
    public int getLatestRoute() {
        // Same 20-bit layout as the originating route, using bytes 17-19.
        byte firstByte = (byte) ((int) fileBytes.get(17) & 0x7F);
        byte secondByte = fileBytes.get(18);
        byte thirdByte = (byte) (((int) fileBytes.get(19) >>> 3) & 0x1F);

        // Combine the 7, 8 and 5 bit parts into the route
        return ((firstByte & 0xFF) << 13) | ((secondByte & 0xFF) << 5) | (thirdByte & 0xFF);
    }

    @Override
    public void setLatestRoute(int latestRoute) {
        // Split the route into 7, 8 and 5 bit parts
        byte firstByte = (byte) ((latestRoute >>> 13) & 0xFF);
        byte secondByte = (byte) ((latestRoute >>> 5) & 0xFF);
        byte thirdByte = (byte) (latestRoute & 0x1F);

        byte wholeByte = fileBytes.get(17);

        // Bit 7 of byte 17 is kept; route bits above 19 are lost.
        wholeByte = (byte) ((wholeByte & 0x80) | (firstByte & 0x7F));

        fileBytes.put(17, wholeByte);
        fileBytes.put(18, secondByte);

        wholeByte = fileBytes.get(19);

        // Keep the latest direction in the low 3 bits of byte 19.
        wholeByte = (byte) ((wholeByte & 0x7) | ((thirdByte << 3) & 0xF8));

        fileBytes.put(19, wholeByte);
    }

    /*
     * Latest direction
     */
    @Override
    public byte getLatestDirection() {
        // Latest direction is the low 3 bits of byte 19, range 0-7.
        return (byte) (fileBytes.get(19) & 7);
    }

    @Override
    public void setLatestDirection(byte latestDirection) {
        byte wholeByte = fileBytes.get(19);

        // Mask 248 keeps the route bits in byte 19.
        wholeByte = (byte) ((wholeByte & 0xF8) | (latestDirection & 7));

        fileBytes.put(19, wholeByte);
    }

    /*
     * Ride Count
     */
    @Override
    public short getRideCount() {
        // Ride count is byte 20, unsigned 0-255.
        return (short) (fileBytes.get(20) & 0xFF);
    }

    @Override
    public void setRideCount(short rideCount) {
        // Counts above 255 wrap, e.g. 256 is stored as 0.
        byte rideCountByte = (byte) (rideCount & 0xFF);
        fileBytes.put(20, rideCountByte);
    }

    /*
     * Start time
     */
    @Override
    public long getStartTime() {
        // Start time is bytes 22-25, unsigned 32-bit.
        return fileBytes.getInt(22) & 0xFFFFFFFFl;
    }

    @Override
    public void setStartTime(long timestamp) {
        int timestampInt = (int) (timestamp & 0xFFFFFFFF);
        fileBytes.putInt(22, timestampInt);
    }

    //---------------------------------------------------
    //  CRC STUFF
    //---------------------------------------------------

    /**
     * Returns a short that denotes the message's CRC, which is used to
     * self-verify the integrity of the root file. Stored in little-endian
     * byte order.
     *
     * @return the checksum used to tell if the values were saved correctly
     */
    @Override
    public short getCRC() {
        // The CRC alone is little-endian; the order is switched back so the other getters still
        // read big-endian.
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        short crc = fileBytes.getShort(30);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
        return crc;
    }

    /**
     * Sets the checksum used to verify the integrity of this data. Stored in
     * little-endian byte order.
     *
     * @param crc the checksum used to tell if the values were saved correctly
     */
    @Override
    public void setCRC(short crc) {
        fileBytes.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes.putShort(30, crc);
        fileBytes.order(ByteOrder.BIG_ENDIAN);
    }

    // Printed output for developer reference
    @Override
    public String toString() {
        String result = "";

        result += "TRANSFER FILE (Version " + getFileVersion() + ")" + System.getProperty("line.separator");
        // Byte 0 is not a named field, so it is printed raw and signed.
        result += "Transfer byte[0]: " + fileBytes.get(0) + System.getProperty("line.separator");
        result += "Transfer - Designator: " + getDesignator() + System.getProperty("line.separator");
        result += "Transfer - Source Zone: " + getSourceZone() + System.getProperty("line.separator");
        result += "Transfer - Destination Zone: " + getDestinationZone() + System.getProperty("line.separator");
        result += "Transfer - Expiration Time: " + getExpirationTime() + System.getProperty("line.separator");
        result += "Transfer - Originating Route: " + getOriginatingRoute() + System.getProperty("line.separator");
        result += "Transfer - Originating Direction: " + getOriginatingDirection() + System.getProperty("line.separator");
        result += "Transfer - Originating Fare Paid: " + getOriginatingFarePaid() + System.getProperty("line.separator");
        result += "Transfer - Latest Fare Paid: " + getLatestFarePaid() + System.getProperty("line.separator");
        result += "Transfer - Latest Route: " + getLatestRoute() + System.getProperty("line.separator");
        result += "Transfer - Latest Direction: " + getLatestDirection() + System.getProperty("line.separator");
        result += "Transfer - Ride Count: " + getRideCount() + System.getProperty("line.separator");
        result += "Transfer - Start Time: " + getStartTime() + System.getProperty("line.separator");
        // Masked to 16 bits so a negative CRC prints as four hex digits, not a sign-extended int.
        result += String.format("Transfer - CRC: %04X\n", getCRC() & 0xFFFF);

        return result;
    }
}
