/*
 * Transfer state kept on the card: a designator, source and destination zones, long start and
 * expiration times, the originating route, direction and fare paid, the latest route, direction
 * and fare paid, and a ride count. Like ProductFile, it redeclares getFileSize and adds
 * getAccessRights.
 */
package com.zentalio.accountbased.desfire.file;

public interface TransferFile extends CardFile {
    public short getDesignator();
    public void setDesignator(short designator);
    public short getSourceZone();
    public void setSourceZone(short sourceZone);
    public short getDestinationZone();
    public void setDestinationZone(short destinationZone);
    /**
     * Held as a long, unlike the int start and expiry dates in ProductFile.
     */
    public long getExpirationTime();
    public void setExpirationTime(long expirationTime);
    public int getOriginatingRoute();
    public void setOriginatingRoute(int originatingRoute);
    public byte getOriginatingDirection();
    public void setOriginatingDirection(byte originatingDirection);
    /**
     * The fares paid are shorts and the routes are ints, for both the originating and the latest
     * leg.
     */
    public short getOriginatingFarePaid();
    public void setOriginatingFarePaid(short originatingFarePaid);
    public short getLatestFarePaid();
    public void setLatestFarePaid(short latestFarePaid);
    public int getLatestRoute();
    public void setLatestRoute(int latestRoute);
    public byte getLatestDirection();
    public void setLatestDirection(byte latestDirection);
    public short getRideCount();
    public void setRideCount(short rideCount);
    public long getStartTime();
    public void setStartTime(long startTime);

    @Override
    public int getFileSize();
    public short getAccessRights();
}
