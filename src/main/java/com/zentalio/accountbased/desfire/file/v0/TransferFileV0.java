/*
 * Describes a version-0 transfer record on top of BackedUpFileBase, reporting version 0, a 32-byte
 * size and fixed access rights. Every transfer field getter, covering designator, zones, routes,
 * directions, fares, ride count, times and CRC, returns zero, and every setter ignores its
 * argument. toString is the only method that reads the stored bytes, and it reads only byte 0.
 * Unlike the other version-0 records shown, this class is not final.
 */
package com.zentalio.accountbased.desfire.file.v0;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.TransferFile;

public class TransferFileV0 extends BackedUpFileBase implements TransferFile {

  // Default constructor
  public TransferFileV0() {
    super();
  }

  // Constructor to extend BackedUpFileBase
  public TransferFileV0(final byte[] bytes) {
    super(bytes);
  }

  /**
   * Holds the transfer record's 32-byte length despite its name; it and the access rights match
   * ProductFileV0's public constants but are private here.
   */
  private static final int PRODUCT_FILE_SIZE = 32;
  private static final short ACCESS_RIGHTS = 0x4823;

  @Override
  public byte getFileVersion() {
    return 0;
  }

  @Override
  public int getFileSize() {
    return PRODUCT_FILE_SIZE;
  }

  @Override
  public short getAccessRights() {
    return ACCESS_RIGHTS;
  }

  @Override
  public short getDesignator() {
    return 0;
  }

  @Override
  public void setDesignator(short designator) {

  }

  @Override
  public short getSourceZone() {
    return 0;
  }

  @Override
  public void setSourceZone(short sourceZone) {

  }

  @Override
  public short getDestinationZone() {
    return 0;
  }

  @Override
  public void setDestinationZone(short destinationZone) {


  }

  @Override
  public long getExpirationTime() {

    return 0;
  }

  @Override
  public void setExpirationTime(long expirationTime) {


  }

  @Override
  public int getOriginatingRoute() {
    return 0;
  }

  @Override
  public void setOriginatingRoute(int originatingRoute) {


  }

  @Override
  public byte getOriginatingDirection() {
    return 0;
  }

  @Override
  public void setOriginatingDirection(byte originatingDirection) {


  }

  @Override
  public short getOriginatingFarePaid() {
    return 0;
  }

  @Override
  public void setOriginatingFarePaid(short farePaid) {

  }

  @Override
  public short getLatestFarePaid() {
    return 0;
  }

  @Override
  public void setLatestFarePaid(short latestFarePaid) {
  }

  @Override
  public int getLatestRoute() {
    return 0;
  }

  @Override
  public void setLatestRoute(int latestRoute) {
  }

  @Override
  public byte getLatestDirection() {
    return 0;
  }

  @Override
  public void setLatestDirection(byte latestDirection) {
  }

  @Override
  public short getRideCount() {
    return 0;
  }

  @Override
  public void setRideCount(short rideCount) {
  }

  @Override
  public long getStartTime() {
    return 0;
  }

  @Override
  public void setStartTime(long startTime) {
  }

  @Override
  public short getCRC() {
    return 0;
  }

  @Override
  public void setCRC(short crc) {
  }

  /**
   * Print the file bytes in a field-wise format
   */
  @Override
  public String toString() {
    // Builds three lines joined by the platform line separator: a header with the version, then
    // byte 0, then the designator, which reads zero.
    String result = "";
    result += "TRANSFER FILE (Version " + this.getFileVersion() + ")" + System.getProperty("line.separator");
    // The byte is printed as a signed decimal, so a stored 0xC8 appears as -56; the read needs the
    // buffer to hold at least one byte.
    result += "Transfer byte[0]: " + fileBytes.get(0) + System.getProperty("line.separator");
    result += "Transfer - Designator: " + this.getDesignator() + System.getProperty("line.separator");
    return result;
  }
}
