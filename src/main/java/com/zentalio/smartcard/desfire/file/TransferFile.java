package com.zentalio.smartcard.desfire.file;

/**
 * Card file describing a transfer: the designator and zones it covers, its start and expiration
 * times, the originating and latest route, direction and fare paid, and a ride count.
 * TransferConverter copies these twelve fields into a Transfer bean.
 */
public interface TransferFile extends CardFile {

	public short getDesignator();
	public void setDesignator(short designator);

	public short getSourceZone();
	public void setSourceZone(short sourceZone);
	
	public short getDestinationZone();
	public void setDestinationZone(short destinationZone);
	
	public long getExpirationTime();
	public void setExpirationTime(long expirationTime);

	public int getOriginatingRoute();
	public void setOriginatingRoute(int originatingRoute);
	
	public byte getOriginatingDirection();
	public void setOriginatingDirection(byte originatingDirection);
	
	public short getOriginatingFarePaid();
	public void setOriginatingFarePaid(short farePaid);
	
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

	/**
	 * Read-only, as in ProductFile, and not among the fields TransferConverter copies.
	 */
	public short getAccessRights();


}
